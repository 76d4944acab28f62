/*
 * Posts the morning rain reminder at a home where it is 7 to 10 o'clock, blocks the channel it was
 * posted on, then opens the notification settings screen to check that the umbrella switch's
 * preference is visible. The steps follow the rain warning's own setup: permission, loaded host,
 * morning home, a direct call of the check receiver, then the network.
 */
package yo.notification.rain

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import androidx.preference.PreferenceFragmentCompat
import app.host3.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.host.ui.options.AlertPreference
import yo.host.ui.options.NotificationSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

@RunWith(RobolectricTestRunner::class)
class RainWarningChannelTest {
    @get:Rule
    val local = LocalServerRule()

    /** The umbrella reminder blocked in the system's settings is told over its switch. */
    @Test
    fun theUmbrellaReminderBlockedChannelIsShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        // A home where it is morning, when the reminder checks the day's forecast for rain.
        val places = listOf("gn:2179537", "gn:2147714", "gn:1850147", "gn:1609350", "gn:1273294", "gn:292223", "gn:524901", "gn:2988507",
            "gn:2643743", "gn:3372783", "gn:3435910", "gn:5128581", "gn:3530597", "gn:5368361", "gn:5856195")
        // Each candidate is loaded through the local server until one's local hour is 7 to 10;
        // first throws if none is.
        val morning = places.first {
            local.run(LocationInfoLoadTask(LocationInfoRequest(it).also { r -> r.clientItem = "test" }))
            TimeUtils.getHours(LocationInfoCache.get(it)!!.time) in 7..10
        }
        local.fixHome(morning)
        // Calls the receiver directly instead of waiting for its alarm.
        CheckAlarmReceiver().onReceive(app, Intent(app, CheckAlarmReceiver::class.java))
        local.networkUp()
        val manager = app.getSystemService(NotificationManager::class.java)
        idleUntil { shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID) != null }
        // The id is read from the posted notification, so the blocked channel is the very one the
        // reminder uses.
        val channelId = shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID).channelId
        // The user blocks the reminder's channel in the system's settings.
        manager.createNotificationChannel(NotificationChannel(channelId, "Rain warning in the morning", NotificationManager.IMPORTANCE_NONE))

        // setup runs the activity to resumed, so the screen is built after the channel was
        // blocked.
        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat

        // findPreference answers null for a missing key, and the !! then fails the test.
        assertTrue(fragment.findPreference<AlertPreference>("alert_umbrella")!!.isVisible)
    }
}

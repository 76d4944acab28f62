package yo.host.ui.options

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import notifications.NotificationOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.host.service.NotificationsController
import yo.notification.valrefen.CheckAlarmReceiver

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    /** The sudden warming or cooling warning switched off in the settings checks no more. */
    @Test
    fun theLeapWarningSwitchedOffStopsItsCheck() {
        val app = RuntimeEnvironment.getApplication()
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val checkAlarm = { alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name } }
        idleUntil { checkAlarm() }
        // The changes made so far are saved.
        YoModel.options.apply()
        assertTrue(checkAlarm())

        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreferenceCompat>("temperature_leap")!!.performClick()
        idleUntil { !checkAlarm() }

        assertFalse(checkAlarm())
    }

    /** The ongoing notification blocked in the system's settings is told over its switch. */
    @Test
    fun theOngoingNotificationsBlockedChannelIsShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        NotificationOptions.setOngoingEnabled(true)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        val manager = app.getSystemService(NotificationManager::class.java)
        idleUntil { shadowOf(manager).getNotification(NotificationsController.NOTIFICATION_ID) != null }
        val channelId = shadowOf(manager).getNotification(NotificationsController.NOTIFICATION_ID).channelId
        // The user blocks the notification's channel in the system's settings.
        manager.createNotificationChannel(NotificationChannel(channelId, "Current weather", NotificationManager.IMPORTANCE_NONE))

        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat

        assertTrue(fragment.findPreference<AlertPreference>("alert_show")!!.isVisible)
    }
}

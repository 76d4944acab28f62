package yo.host.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.host3.Host
import notifications.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import units.TemperatureFormatter
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.host.ui.options.CustomListPreference
import yo.host.ui.options.UnitsSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The ongoing notification shows the home's temperature in the units chosen in the settings.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationUnitsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTemperatureFollowsTheUnitsChosenInTheSettings() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        TemperatureFormatter.setUnitSystem("us")
        NotificationOptions.setOngoingEnabled(true)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        local.networkUp()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val title = { notifications.getNotification(NotificationsController.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() }
        idleUntil { title() != null && title() != "?" }

        // The units screen resets the formatter to the system picked there.
        TemperatureFormatter.resetUnitSystem("metric")
        idleUntil { false == title()?.endsWith("F") }

        val weather = Host.notificationsController!!.location.weather.current.weather
        assertEquals(WeatherUtil.formatTemperature(weather, true), title())
    }

    /** Each unit picked on the units screen (the first makes the system "custom") redraws the notification. */
    @Test
    fun theTemperatureFollowsAUnitPickedOnTheUnitsScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        TemperatureFormatter.setUnitSystem("metric")
        NotificationOptions.setOngoingEnabled(true)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        local.networkUp()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val title = { notifications.getNotification(NotificationsController.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() }
        idleUntil { title()?.endsWith("C") == true }
        val activity = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as UnitsSettingsActivity.UnitsSettingsFragment

        checkNotNull(fragment.findPreference<CustomListPreference>("wind_speed")).callChangeListener("km/h")
        shadowOf(Looper.getMainLooper()).idle()
        checkNotNull(fragment.findPreference<CustomListPreference>("temperature")).callChangeListener("f")
        idleUntil { title()?.endsWith("F") == true }

        assertEquals(true, title()?.endsWith("F"))
        TemperatureFormatter.setUnitSystem("metric")
    }
}

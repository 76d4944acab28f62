package yo.host.service

import android.Manifest
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Looper
import app.host3.Host
import notifications.NotificationOptions
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.host.ui.options.AlertPreference
import yo.host.ui.options.NotificationSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import time.TimeUtils
import units.TemperatureFormatter
import yo.lib.mp.model.location.Location
import yo.widget.BootReceiver
import java.time.Duration

/**
 * The ongoing notification, switched on, shows the home's temperature, in the status bar too,
 * once the background download has brought it.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theIconShowsTheHomeTemperature() {
        switchOn(local)

        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(NotificationsController.NOTIFICATION_ID)
        assertEquals(Icon.TYPE_BITMAP, notification.smallIcon.type)
    }

    /** Before Android 6 a small icon can only be a resource: the status bar shows the home's weather icon. */
    @Test
    fun onAndroid5TheIconIsTheHomesWeatherIcon() {
        switchOn(local) { TemperatureFormatter.setUnitSystem("metric") }
        val sdk = Build.VERSION.SDK_INT
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
            TemperatureFormatter.setUnitSystem("us")

            val app = RuntimeEnvironment.getApplication()
            val icon = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotificationsController.NOTIFICATION_ID).smallIcon
            assertEquals(Icon.TYPE_RESOURCE, icon?.type)
            assertTrue(app.resources.getResourceEntryName(icon.resId).startsWith("weather_"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            TemperatureFormatter.setUnitSystem("metric")
        }
    }

    /** A refresh a minute later that the server fails keeps the last temperature in the notification. */
    @Test
    fun aRefreshTheServerFailsKeepsTheTemperature() {
        val title = switchOn(local)
        val shown = title()
        local.server.failingPaths.add("/weather")
        val home = Location(YoModel.locationManager, "test")
        home.select("#home")
        TimeUtils.setCurrentTime(System.currentTimeMillis() + 60_000L)
        try {
            val refresh = home.weather.current.loadWeatherTask(true, 0, true)
            idleUntil { refresh.isFinished }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            assertEquals(shown, title())
        } finally {
            TimeUtils.setCurrentTime(0)
            home.dispose()
        }
    }

    /** A first start, with no choice stored, shows the home's temperature in the status bar. */
    @Test
    fun itIsOnAtTheFirstStart() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(NotificationsController.NOTIFICATION_ID) != null }

        assertNotNull(notifications.getNotification(NotificationsController.NOTIFICATION_ID))
    }

    /**
     * On Android 12 and 13 a start with no screen (a boot, a worker) keeps the notification: the
     * service started with the loaded options is stopped again as the standalone controller takes
     * over, and the system runs it all the same.
     */
    @Test
    @Config(sdk = [33])
    fun itStaysOnAfterAStartInTheBackgroundOnAndroid13() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        val started = shadowOf(app).nextStartedService
        assertNotNull(shadowOf(app).nextStoppedService)

        Robolectric.buildService(OngoingNotificationService::class.java, started).create().startCommand(0, 1).destroy()

        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotificationsController.NOTIFICATION_ID))
    }

    /** "Show on Lock Screen" switched off in the settings hides the shown notification there at once. */
    @Test
    fun theLockScreenSwitchTakesEffectAtOnce() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        NotificationOptions.setOngoingEnabled(true)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(NotificationsController.NOTIFICATION_ID) != null }

        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreferenceCompat>("show_on_lock_screen")!!.performClick()

        assertEquals(Notification.VISIBILITY_SECRET, notifications.getNotification(NotificationsController.NOTIFICATION_ID).visibility)
    }

    /** The ongoing notification blocked in the system's settings is told over its switch. */
    @Test
    fun itsBlockedChannelIsShownInTheSettings() {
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

    /**
     * On Android 12 and 13 a boot whose foreground service start the system refuses is retried by
     * the alarm the refusal schedules, and that retry starts the service; until then it is not
     * told as started.
     */
    @Test
    @Config(sdk = [33], shadows = [RefusingContextImpl::class])
    fun aBootStartTheSystemRefusesIsRetriedByTheAlarm() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        idleUntil { Host.isLoadFinished }
        shadowOf(app).clearStartedServices()
        try {
            RefusingContextImpl.refusing = true
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            RefusingContextImpl.refusing = false
            assertFalse(Host.shared.ongoingNotificationService!!.serviceStarted)
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "yo.host.service.START" })
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(OngoingNotificationService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        } finally {
            RefusingContextImpl.refusing = false
            ShadowAlarmManager.setCanScheduleExactAlarms(false)
        }
    }

    companion object {
        /**
         * Switches the ongoing notification on for a home the local server knows, [setUp] just
         * before, and waits until its title shows a temperature; returns what reads the title.
         */
        fun switchOn(local: LocalServerRule, setUp: () -> Unit = {}): () -> String? {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            idleUntil { Host.isLoadFinished }
            local.fixHome("gn:2643743")
            setUp()
            NotificationOptions.setOngoingEnabled(true)
            Host.shared.ongoingNotificationService!!.onOptionsUpdated()
            local.networkUp()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val title = { notifications.getNotification(NotificationsController.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() }
            idleUntil { title() != null && title() != "?" }
            return title
        }
    }

    /** The system refusing foreground service starts while [refusing], as Android 12+ does after a boot. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class RefusingContextImpl : ShadowContextImpl() {
        @Implementation
        override fun startForegroundService(service: Intent): ComponentName? {
            if (refusing) throw ForegroundServiceStartNotAllowedException("startForegroundService() not allowed")
            return super.startForegroundService(service)
        }

        companion object {
            var refusing = false
        }
    }
}

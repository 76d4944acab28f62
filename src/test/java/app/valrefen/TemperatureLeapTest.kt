package app.valrefen

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.host3.Host
import app.time.CurrentTimeFormat
import app.time.TimeFormat
import core.DebugFlags
import notifications.NotificationOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CheckAlarmReceiver

/**
 * The daily check, in its hours at home, finds tomorrow warmer or colder than today by the remote
 * config's threshold and posts the temperature-leap notification; a second check that day is
 * declined, and the next day's alarm is set. The notification takes the theme chosen in the settings.
 * In developer mode the debug menu's item runs the check at once.
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureLeapTest {
    @get:Rule
    val local = LocalServerRule()

    private fun checkAlarm(): ScheduledAlarm? =
        shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.find {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }

    /** The local server's places, which cover every hour of the day. */
    private fun placesOfTheLocalServer() = listOf(5856195, 2179537, 2147714, 1850147, 1609350, 1273294, 292223, 524901, 360630, 2988507, 2643743, 3372783, 3435910, 5128581, 3530597, 5368361).map { id ->
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:$id").also { it.clientItem = "test" }))
        LocationInfoCache.get("gn:$id")!!
    }

    @After
    fun runTheAppsClock() = TimeUtils.setCurrentTime(0)

    /** The check alarm goes off: it leaves the alarm manager and its receiver queues the check. */
    private fun fire(alarm: ScheduledAlarm) {
        Host.context.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
        CheckAlarmReceiver().onReceive(Host.context, shadowOf(alarm.operation).savedIntent)
        local.networkUp()
    }

    @Test
    fun aWarmDayAfterAColdOnePostsTheLeap() {
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        // A home where it is between 13 and 15 o'clock, the hours of the check; the local server's
        // places cover every hour of the day, and their warm and cold days take turns. The app's
        // clock stands still from here, so the home is still in its hours when the check runs.
        TimeUtils.setCurrentTime(TimeUtils.now())
        val home = placesOfTheLocalServer().filter { TimeUtils.getHours(it.time) in 13..14 }.minBy { it.time % 86_400_000L }
        GeneralOptions.lastValreFenCheckGmt = System.currentTimeMillis() - 86_400_000L
        NotificationOptions.theme = "night"
        local.fixHome(home.id)
        shadowOf(Looper.getMainLooper()).idle()

        fire(checkNotNull(checkAlarm()))
        val notifications = shadowOf(Host.context.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(33) != null }
        val view = notifications.getNotification(33).contentView.apply(Host.context, FrameLayout(Host.context))
        assertEquals(0xFFFFFFFF.toInt(), view.findViewById<TextView>(R.id.top).currentTextColor)

        // checked today: the next alarm's check declines, and sets the one after it
        val next = checkNotNull(checkAlarm())
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 3_600_000L)
        fire(next)
        idleUntil { checkAlarm() != null }
        assertNotNull(checkAlarm())
    }

    /** In the 12-hour time format the leap's hour reads as the main screen's times do. */
    @Test
    fun theLeapsHourFollowsThe12HourFormat() {
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CurrentTimeFormat.format = TimeFormat.create("h:mm:ss")!!
        idleUntil { Host.isLoadFinished }
        TimeUtils.setCurrentTime(TimeUtils.now())
        val home = placesOfTheLocalServer().filter { TimeUtils.getHours(it.time) in 13..14 }.minBy { it.time % 86_400_000L }
        GeneralOptions.lastValreFenCheckGmt = System.currentTimeMillis() - 86_400_000L
        local.fixHome(home.id)
        shadowOf(Looper.getMainLooper()).idle()
        Host.context.getSystemService(NotificationManager::class.java)!!.cancel(33)

        fire(checkNotNull(checkAlarm()))
        val notifications = shadowOf(Host.context.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(33) != null }
        val text = notifications.getNotification(33).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        CurrentTimeFormat.format = TimeFormat.create("H:mm:ss")!!

        assertTrue(text, Regex(".*tomorrow at (1[0-2]|[1-9]):[0-5][0-9] (am|pm) .*").matches(text))
    }

    @Test
    fun theDebugMenusItemPostsTheLeapInDeveloperMode() {
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        // a home in its early hours: today's daytime forecast, which tomorrow's is compared with,
        // is all ahead
        val home = placesOfTheLocalServer().first { TimeUtils.getHours(it.time) in 0..5 }
        local.fixHome(home.id)
        Host.context.getSystemService(NotificationManager::class.java)!!.cancel(33)
        // a debug build started in developer mode
        DebugFlags.isDebug = true
        val main = MainScreenRun(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("TESTER_DC_ENABLED", true))
        try {
            main.fragment.openDebugScreen()
            val items = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)!!
            val item = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == "Temperature leap notification" }
            items.performItemClick(items.adapter.getView(item, null, items), item, 0)
            local.networkUp()
            val notifications = shadowOf(Host.context.getSystemService(NotificationManager::class.java))
            idleUntil { notifications.getNotification(33) != null }
            assertNotNull(notifications.getNotification(33))
        } finally {
            main.finish()
            DebugFlags.isDebug = false
            DebugFlags.developerMode = false
        }
    }
}

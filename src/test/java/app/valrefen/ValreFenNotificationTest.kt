/*
 * Checks the scheduling of the daily temperature-leap check. One case fixes a home west of GMT,
 * puts the last check and the app's clock at chosen moments, and expects a check alarm within a
 * minute and the check allowed. The other fixes the resolved home, then fires the check alarm's
 * receiver and counts the works queued under one unique name. Both wait for the host load first,
 * and the clock is set back to 0 in finally so the app's clock runs again for later cases.
 */
package app.valrefen

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import time.TimeUtils
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CheckAlarmReceiver

/**
 * The host start starts the temperature-leap notification; once home is fixed, it sets the alarm
 * of the next daily check, and the alarm queues the weather check work.
 */
@RunWith(RobolectricTestRunner::class)
class ValreFenNotificationTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Runs the main looper's queued tasks and sleeps 5 ms between polls until done is true or 20
     * seconds of real time pass. It returns quietly on timeout, so the assertion that follows is
     * what fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Returns the scheduled alarm whose PendingIntent targets CheckAlarmReceiver, or null if there
     * is none.
     */
    private fun checkAlarm() = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.find {
        shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
    }

    @Test
    fun aHomeWestOfGmtIsCheckedInItsHoursTheDayAfterAnEveningCheck() {
        idleUntil { Host.isLoadFinished }
        // Mexico City (-6): a check at 00:00 GMT was at 18:00 there, the local day before; the
        // app's clock is at 13:30 of the next local day, in the hours of the check.
        local.fixHome("gn:3530597")
        val timeZone = LocationInfoCache.get("gn:3530597")!!.timeZone
        // The start of the current GMT day, 00:00 GMT, taken as the last check.
        val lastCheck = TimeUtils.getDayStart(System.currentTimeMillis())
        GeneralOptions.lastValreFenCheckGmt = lastCheck
        val localDay = TimeUtils.getDayStart(TimeUtils.gmtToLocal(lastCheck, timeZone)) + 86_400_000L
        // 48_600_000 ms is 13.5 hours, so localDay + 48_600_000L is 13:30 local; localToGmt turns
        // it into the GMT instant the clock is set to.
        TimeUtils.setCurrentTime(TimeUtils.localToGmt(localDay + 48_600_000L, timeZone))
        try {
            val controller = Host.shared.valreFenNotificationController
            controller.scheduleNextCheck()
            // A trigger less than a minute away means the check is set for now, not pushed to a
            // later day.
            assertTrue(checkNotNull(checkAlarm()).triggerAtTime < System.currentTimeMillis() + 60_000L)
            assertTrue(controller.isLeapCheckAllowed())
        } finally {
            TimeUtils.setCurrentTime(0)
        }
    }

    @Test
    fun fixedHomeSchedulesTheCheck() {
        idleUntil { Host.isLoadFinished }
        assertTrue(Host.isLoadFinished)
        val manager = YoModel.locationManager
        val homeId = LocationId.normalizeId(checkNotNull(manager.resolveHomeId()))
        manager.setFixedHomeId(homeId)
        // The alarm is looked for only after apply and a looper idle, so the home change and its
        // main-thread follow-up have run.
        manager.apply()
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = shadowOf(Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.find {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }
        assertNotNull(alarm)
        // RTC_WAKEUP: the trigger is wall-clock time, and the alarm wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm!!.type)

        CheckAlarmReceiver().onReceive(Host.context, shadowOf(alarm.operation).savedIntent)
        val works = WorkManager.getInstance(Host.context).getWorkInfosForUniqueWork("temperature_change_check").get()
        // The unique-work query returns every work under that name, so 2 means both works were
        // queued by the single receiver call.
        assertEquals(2, works.size) // the weather update, then the notification
    }
}

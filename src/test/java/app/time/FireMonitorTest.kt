/*
 * Checks that FireMonitor reports the state of the latest schedule event whose hour has passed at
 * a Moment's local time. The first test sets a fixed moment and applies it, and the second uses a
 * live moment that follows the clock on the main looper. In each test the schedule is set first,
 * then the moment, then getState is read, and the monitor is disposed at the end.
 */
package app.time

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.time.Moment
import time.TimeUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FireMonitorTest {
    @Test
    fun stateFollowsTheScheduleAtTheMomentsLocalHour() {
        val moment = Moment()
        val day = TimeUtils.createDate(2024, 5, 1)
        // 08:00 local lies between the 7 and 10 o'clock events, so the 7 o'clock "on" holds.
        moment.localTime = day + 8 * TimeUtils.HOUR_MS
        moment.apply()
        val monitor = FireMonitor()
        val changes = ArrayList<String>()
        monitor.onChange.add { changes.add(it.state) }
        monitor.setSchedule(listOf(FireEvent(7f, "on"), FireEvent(10f, "off")))
        monitor.setMoment(moment)
        assertEquals("on", monitor.getState())

        // 12:00 is past the 10 o'clock event, which gives "off".
        moment.localTime = day + 12 * TimeUtils.HOUR_MS
        moment.apply()
        assertEquals("off", monitor.getState())
        // Before the first event of the day the last one's state still holds.
        moment.localTime = day + 3 * TimeUtils.HOUR_MS
        moment.apply()
        // Only two changes are recorded: moving to 03:00 keeps "off", the state of the day's last
        // event, so no third change is sent.
        assertEquals(listOf("on", "off"), changes)
        monitor.dispose()
    }

    /** A live moment moves on with the clock, sending no change: the fire is lit once the clock passes seven. */
    @Test
    fun aLiveMomentsFireIsLitWhenTheClockPassesSeven() {
        val day = TimeUtils.createDate(2024, 5, 1)
        // 06:59 is before the day's first event, so the state of the last event, "off", holds.
        TimeUtils.setCurrentTime(day + 6 * TimeUtils.HOUR_MS + 59 * TimeUtils.MINUTE_MS)
        val monitor = FireMonitor()
        monitor.setSchedule(listOf(FireEvent(7f, "on"), FireEvent(10f, "off")))
        monitor.setMoment(Moment())
        assertEquals("off", monitor.getState())
        TimeUtils.setCurrentTime(day + 7 * TimeUtils.HOUR_MS + TimeUtils.MINUTE_MS)
        // Idling one minute gives the monitor a chance to recheck the clock, which now reads
        // 07:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals("on", monitor.getState())
        monitor.dispose()
        // Clears the clock override so the next tests see real time.
        TimeUtils.setCurrentTime(0L)
    }
}

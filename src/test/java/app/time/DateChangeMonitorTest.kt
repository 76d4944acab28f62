package app.time

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.time.Moment
import time.TimeUtils
import java.time.Duration

/**
 * The time bar's live moment moves to a place in another time zone: its date changes at that
 * place's midnight, and the monitor tells it then.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DateChangeMonitorTest {
    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0)
    }

    @Test
    fun theDateChangesAtMidnightOfTheNewTimeZone() {
        // 12:00 GMT, where the monitor starts; then a place 11 hours ahead, at 23:00.
        TimeUtils.setCurrentTime(TimeUtils.createDate(2026, 1, 10) + 12 * 3_600_000L)
        val moment = Moment()
        val monitor = DateChangeMonitor(moment)
        var changes = 0
        monitor.onDateChange.add { changes += 1 }
        moment.timeZone = 11f
        moment.apply()

        TimeUtils.setCurrentTime(TimeUtils.now() + 3_600_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertEquals(1, changes)
    }
}

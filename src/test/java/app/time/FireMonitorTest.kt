package app.time

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.time.Moment
import time.TimeUtils

class FireMonitorTest {
    @Test
    fun stateFollowsTheScheduleAtTheMomentsLocalHour() {
        val moment = Moment()
        val day = TimeUtils.createDate(2024, 5, 1)
        moment.localTime = day + 8 * TimeUtils.HOUR_MS
        moment.apply()
        val monitor = FireMonitor()
        val changes = ArrayList<String>()
        monitor.onChange.add { changes.add(it.state) }
        monitor.setSchedule(listOf(FireEvent(7f, "on"), FireEvent(10f, "off")))
        monitor.setMoment(moment)
        assertEquals("on", monitor.getState())

        moment.localTime = day + 12 * TimeUtils.HOUR_MS
        moment.apply()
        assertEquals("off", monitor.getState())
        // Before the first event of the day the last one's state still holds.
        moment.localTime = day + 3 * TimeUtils.HOUR_MS
        moment.apply()
        assertEquals(listOf("on", "off"), changes)
        monitor.dispose()
    }
}

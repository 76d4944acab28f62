/*
 * Fires onDateChange when the local day of a moment changes. Each change of the moment compares
 * the start of its local day with the last one seen. A timer set for the next local midnight fires
 * the signal for a live moment, then sets itself again. dispose detaches the listener and the
 * timer.
 */
package app.time

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment
import time.TimeUtils

/**
 * Tells when the date of a moment changes: the moment is moved to another day, or, while it is
 * live, midnight passes in its time zone.
 */
class DateChangeMonitor(private val moment: Moment) {
    val onDateChange = MotionSignal<Any?>()

    private var dayStart = moment.getLocalDayStartMs()

    private var timeZone = moment.timeZone

    private var midnightTimer: GuideTimer? = null

    private val momentListener: (Any?) -> Unit = { check() }

    init {
        moment.onChange.add(momentListener)
        scheduleMidnight()
    }

    private fun check() {
        // A new time zone moves midnight, so the timer is set again before the day is compared.
        if (moment.timeZone != timeZone) scheduleMidnight()
        val start = moment.getLocalDayStartMs()
        if (start == dayStart) return
        dayStart = start
        onDateChange.dispatch(null)
    }

    private fun scheduleMidnight() {
        midnightTimer?.dispose()
        timeZone = moment.timeZone
        val localNow = TimeUtils.now(timeZone)
        val midnight = TimeUtils.startOfDay(localNow) + TimeUtils.DAY_MS
        // The delay runs from the local now to the next local midnight: at 22:30 it is 90 minutes.
        val timer = GuideTimer(midnight - localNow, 1)
        timer.onTick.add {
            if (moment.isLive()) {
                dayStart = midnight
                onDateChange.dispatch(null)
            }
            scheduleMidnight()
        }
        timer.start()
        midnightTimer = timer
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        midnightTimer?.dispose()
        midnightTimer = null
    }
}

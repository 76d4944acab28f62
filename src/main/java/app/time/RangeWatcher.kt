package app.time

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment

/**
 * Tells when the day that a moment shows moves: another date or another time zone.
 */
class RangeWatcher(private val moment: Moment) {
    val changed = MotionSignal<Any?>()

    private var dayStart = moment.getLocalDayStartMs()

    private var timeZone = moment.timeZone

    private val momentListener: (Any?) -> Unit = {
        if (moment.getLocalDayStartMs() != dayStart || moment.timeZone != timeZone) {
            dayStart = moment.getLocalDayStartMs()
            timeZone = moment.timeZone
            changed.dispatch(null)
        }
    }

    init {
        moment.onChange.add(momentListener)
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
    }
}

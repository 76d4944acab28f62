package yo.lib.mp.model.location.moment

import rs.lib.mp.time.Moment

/**
 * Moves the moment back to live time or to a chosen time; each move is applied at once.
 */
class MomentController(@JvmField val moment: Moment) {

    fun goLive() {
        moment.setToNow()
        moment.apply()
    }

    /**
     * Going live is applied at once, so no transition is ever left pending.
     */
    fun isLiveTransitionPending(): Boolean = false

    fun setInstantLocalTimeMs(time: Long) {
        moment.localTime = time
        moment.apply()
    }

    fun setInstantMoment(value: Moment) {
        moment.assign(value)
    }

    fun dispose() {
    }
}

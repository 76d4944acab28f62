package time

import rs.lib.mp.event.MotionSignal

/**
 * The frame clock of a stage: its renderer calls [tick] once a frame, and [onTick] passes the
 * frame time (ms) to the listeners.
 */
class Ticker {
    @JvmField
    val onTick = MotionSignal<Long>()

    @JvmField
    val signal = onTick

    private var lastTime = 0L

    /**
     * The time (ms) of the last frame
     */
    val time: Long
        get() = lastTime

    /**
     * Milliseconds since the previous frame, 0 on the first
     */
    var delta = 0L
        private set

    val deltaMs: Long
        get() = delta

    fun tick(time: Long) {
        delta = if (lastTime == 0L) 0L else time - lastTime
        lastTime = time
        onTick.dispatch(time)
    }
}

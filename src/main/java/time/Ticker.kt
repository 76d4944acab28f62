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

    /**
     * The time of the last frame (ms), 0 before the first
     */
    var time = 0L
        private set

    /**
     * Milliseconds since the previous frame, 0 on the first
     */
    var delta = 0L
        private set

    val deltaMs: Long
        get() = delta

    private var running = true

    /**
     * A stopped ticker ignores [tick].
     */
    fun setRunning(v: Boolean) {
        running = v
    }

    fun tick(time: Long) {
        if (!running) return
        delta = if (this.time == 0L) 0L else time - this.time
        this.time = time
        onTick.dispatch(time)
    }
}

package rs.lib.mp.task

import rs.lib.mp.event.ObjectEventListener
import time.Ticker

/**
 * A task that runs on a [Ticker]: once started, [onTick] gets each frame's time while the task is
 * not paused; it ends when it calls [finish], and [onDispose] lets go of what it holds.
 */
abstract class TickerTask : Task2() {
    private var ticker: Ticker? = null

    /** The time of the last frame the task has moved to, ms. */
    protected var lastTime = 0L

    var isPaused = false
        private set

    private val tickListener = ObjectEventListener<Long> { if (!isPaused && !isFinished) onTick(it) }

    fun setTicker(value: Ticker) {
        ticker = value
    }

    open fun setPaused(value: Boolean) {
        isPaused = value
    }

    override fun doStart() {
        onStart()
        checkNotNull(ticker).onTick.add(tickListener)
    }

    override fun doFinish(event: TaskEvent) {
        ticker?.onTick?.remove(tickListener)
    }

    override fun doDispose() {
        ticker?.onTick?.remove(tickListener)
        onDispose()
    }

    protected open fun onStart() {
    }

    protected abstract fun onTick(timeMs: Long)

    protected open fun onDispose() {
    }
}

package core

import android.os.Handler
import android.os.Looper

/**
 * Calls back after a failure, again and again while retries are wanted, waiting longer after each
 * retry: 5 seconds, then twice as long each time up to 2 minutes. Nothing is called while it is
 * not enabled.
 */
class AutoRepeater(private val callback: () -> Unit) {
    var name: String? = null

    /**
     * Retries fired since the last reset.
     */
    var counter = 0
        private set

    private var enabled = false
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val fire = Runnable {
        counter++
        if (enabled) callback()
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) handler.removeCallbacks(fire)
    }

    fun setActive(value: Boolean) = setEnabled(value)

    /**
     * Schedules the next retry, replacing one already waiting.
     */
    fun scheduleRetry() {
        if (!enabled) return
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, getDelayMs())
    }

    fun start() = scheduleRetry()

    /**
     * Drops a waiting retry; the next one keeps the grown delay.
     */
    fun pause() {
        handler.removeCallbacks(fire)
    }

    fun reset() {
        handler.removeCallbacks(fire)
        counter = 0
    }

    fun stop() = reset()

    fun dispose() {
        enabled = false
        reset()
    }

    /**
     * A retry is waiting.
     */
    val isRunning: Boolean
        get() = handler.hasCallbacks(fire)

    fun getDelayMs(): Long = minOf(FIRST_DELAY_MS shl minOf(counter, 10), MAX_DELAY_MS)

    companion object {
        private const val FIRST_DELAY_MS = 5_000L
        private const val MAX_DELAY_MS = 120_000L
    }
}

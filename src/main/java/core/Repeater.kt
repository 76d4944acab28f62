package core

import android.os.Handler
import android.os.Looper

/**
 * Calls back again and again, waiting the next of its delays (seconds) each time; after the last
 * delay it keeps waiting that long.
 */
class Repeater(private val callback: () -> Unit) {
    private var delays = intArrayOf(1)
    private var step = 0
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val fire = Runnable {
        step++
        schedule()
        callback()
    }

    fun setDelays(delays: IntArray) {
        this.delays = delays
    }

    /**
     * Waits the current delay again from now; the delays keep growing from where they are.
     */
    fun restart() {
        handler.removeCallbacks(fire)
        schedule()
    }

    /**
     * Stops the calls until the next restart.
     */
    fun cancel() {
        handler.removeCallbacks(fire)
    }

    private fun schedule() {
        handler.postDelayed(fire, delays[minOf(step, delays.size - 1)] * 1000L)
    }
}

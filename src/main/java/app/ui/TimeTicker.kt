/*
 * Fires tickEvent shortly after each minute boundary while running. start schedules the first
 * tick, and each tick schedules the next. stop cancels the pending tick, and the running flag
 * stops a tick that still fires from dispatching.
 */
package app.ui

import core.Log
import core.Platform
import rs.lib.mp.event.Signal
import time.TimeUtils

class TimeTicker {
    private var running: Boolean = false

    @JvmField
    val tickEvent = Signal()

    /**
     * Held in a field so that stop can cancel the same scheduled function.
     */
    private val tickRunnable: () -> Unit = {
        onTick()
    }

    private fun onTick() {
        Log.log("TimeTicker", "onTick")
        if (!running) return
        tickEvent.dispatch()
        scheduleNextTick()
    }

    private fun scheduleNextTick() {
        val now = Platform.currentTimeMillis()
        // Half a second past the start of the next minute
        val delay = TimeUtils.floorToMinute(now) + 60000L + 500L - now
        Log.log("TimeTicker", "queueNextTick: next after $delay ms")
        Platform.getScheduler().schedule(tickRunnable, delay)
    }

    fun isRunning(): Boolean = running

    fun start() {
        Log.log("TimeTicker", "start")
        // Calling start twice in a row fails this check rather than scheduling a second chain.
        check(!running)
        if (running) return
        running = true
        scheduleNextTick()
    }

    fun stop() {
        Log.log("TimeTicker", "stop")
        // Calling stop without a prior start fails this check.
        check(running)
        if (!running) return
        running = false
        val executor = Platform.getScheduler()
        executor.cancel(tickRunnable)
    }
}

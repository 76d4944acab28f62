/*
 * Turns the clock's two handles from the landscape moment, and advances them only while the clock
 * is active and the moment is live. A GuideTimer built with 1000 polls the moment's local time.
 * updateMinuteHand forwards that time to each ClockHandle only when the whole-minute count
 * changes, and the handles animate the change. Changes to the moment re-evaluate the running
 * state, and setActive also enables or disables the chime. A tap on the container plays the
 * cuckoo. dispose detaches the tap, moment and timer listeners and releases the handles and chime.
 */
package clock

import app.time.GuideTimer
import time.Ticker
import clock.chime.ChimeController
import landscape3.Landscape
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.time.Moment
import landscapecontext.LandscapeContext
import ui.widgets.TapListener

class ClockController(landscape: Landscape, private val container: DisplayContainer) {
    val moment: Moment
    private var running = false
    private val context: LandscapeContext
    /**
     * Whole minutes of the local time last passed to the handles. For example, 90061000 ms gives
     * 1501.
     */
    private var lastMinute = 0L
    private val handles = ArrayList<ClockHandle>()
    private var timer: GuideTimer
    private var active: Boolean = false
    private val chime: ChimeController
    private val tapListener = TapListener()
    private val tapHandler = object : TapListener.Handler2 {
        override fun handle(e: RsEvent) {
            stopDragging()
        }
    }

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateRunning()
        }
    }

    val motionTicker: Ticker

    init {
        context = landscape.context
        motionTicker = context.renderer.ticker
        moment = context.moment

        moment.onChange.add(momentListener)

        timer = GuideTimer(1000)

        chime = ChimeController(checkNotNull(context.soundManager), context)

        handles.add(ClockHandle(this, "hours", container.getChildByName("hour_handle")))
        handles.add(ClockHandle(this, "minutes", container.getChildByName("minute_handle")))

        container.isInteractive = true
        tapListener.attach(container, tapHandler)

        updateRunning()
    }

    fun dispose() {
        tapListener.detach()
        moment.onChange.remove(momentListener)
        for (handle in handles) {
            handle.dispose()
        }
        // The timer listener is attached only while running, so it is removed only in that case.
        if (running) {
            timer.onTick.remove(timerListener)
            timer.dispose()
        }
        chime.dispose()
    }

    fun setActive(value: Boolean) {
        if (active == value) return

        chime.setEnabled(value)

        active = value
        updateRunning()
    }

    fun refresh() {
        if (running) {
            updateMinuteHand(moment.localTime)
        }
    }

    private fun stopDragging() {
        chime.playCuckoo()

    }

    private fun updateRunning() {
        // Running needs both a live moment and an active clock. For example, a live moment with
        // the widget hidden keeps the timer stopped.
        val value = moment.isLive() && (active)
        if (running == value) return

        running = value
        timer.setRunning(value)
        if (value) {
            timer.onTick.add(timerListener)
            // Pushes the current time at once instead of waiting for the first timer tick.
            updateMinuteHand(moment.localTime)
        } else {
            timer.onTick.remove(timerListener)
        }
    }

    private val timerListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            val time = moment.localTime
            updateMinuteHand(time)
        }
    }

    private fun updateMinuteHand(time: Long) {
        val minute = (time / 1000 / 60).toLong()
        // Skips ticks within the same minute, so the handles get one call per minute and the
        // minute-hand motion does not restart on every tick.
        if (lastMinute == minute) return
        lastMinute = minute
        for (handle in handles) {
            handle.onTimeChanged(time)
        }
    }

}

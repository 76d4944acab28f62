/*
 * Base for frame-updated view groups with a start/stop cycle; subclasses supply `onStart`,
 * `onStop` and `onStartWithCallback`. `start` and `stop` guard a running flag and throw when
 * called out of order, and `stop` then dispatches `finishSignal` with null.
 */
package view.ticker

import app.ui.scheme.LandscapeGlView
import ui.widgets.FlowGroup

abstract class ViewTicker(protected val view: LandscapeGlView) : FlowGroup()  {
    @set:JvmName("setTickerEnabled")
    var enabled = false
    val finishSignal = rs.lib.mp.event.MotionSignal<Any>()

    private var running = false


    fun stop() {
        if (!running) throw Error("Not running")
        onStop()
        running = false
        finishSignal.dispatch(null)
    }

    protected abstract fun onStop()

    fun startWithCallback(callback: () -> Unit) {
        // Unlike `start`, this neither checks nor sets the running flag.
        onStartWithCallback(callback)
    }

    protected abstract fun onStartWithCallback(callback: () -> Unit)

    fun start() {
        if (running) throw Error("Already running")
        onStart()
        running = true
    }

    protected abstract fun onStart()

    init {
        isFrameUpdateEnabled = true

    }

    /** The part of the screen the game is played in. */
    fun setViewport(x: Float, y: Float, w: Float, h: Float) {
        setBounds(x, y, w, h)
    }
}

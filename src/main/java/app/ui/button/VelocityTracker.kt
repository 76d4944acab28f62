package app.ui.button

import core.Platform
import rs.lib.mp.pixi.RsEvent

/**
 * Measures how fast a pointer drag moves along one axis, in pixels per ms, over its samples from
 * the last [WINDOW_MS]; a drag that rests before release has no speed left.
 */
class VelocityTracker {
    private val times = ArrayList<Long>()
    private val positions = ArrayList<Float>()
    private var horizontal = true

    /**
     * Orientation 1 is vertical, any other horizontal.
     */
    fun setOrientation(value: Int) {
        horizontal = value != 1
    }

    fun start(e: RsEvent) {
        times.clear()
        positions.clear()
        add(e)
    }

    fun add(e: RsEvent) {
        times.add(Platform.now())
        positions.add(if (horizontal) e.x else e.y)
    }

    /**
     * Ends the drag: samples older than the window are dropped.
     */
    fun stop() {
        val since = Platform.now() - WINDOW_MS
        while (times.isNotEmpty() && times[0] < since) {
            times.removeAt(0)
            positions.removeAt(0)
        }
    }

    fun computeVelocity(): Float {
        if (times.size < 2) return 0f
        val dt = times.last() - times.first()
        if (dt <= 0) return 0f
        return (positions.last() - positions.first()) / dt
    }

    companion object {
        private const val WINDOW_MS = 100L
    }
}

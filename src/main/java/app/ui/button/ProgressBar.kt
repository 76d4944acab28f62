/*
 * Draws two rectangles stretched to the group's size: a track over the whole width and a fill from
 * the left edge. A progress setter clamps the percent and invalidates, and the next layout gives
 * the fill its width. The colour and alpha setters write straight to the rectangles and need no
 * layout.
 */
package app.ui.button

import rs.lib.mp.pixi.Rectangle
import ui.widgets.FlowGroup

/**
 * A bar over its whole width, filled from the left to the progress in percent.
 */
class ProgressBar : FlowGroup() {
    private val track = Rectangle()
    private val fill = Rectangle()
    private var progress = 0f
    private var cornerRadius = 0f

    init {
        addChild(track)
        // The fill is added after the track, so it is drawn over it.
        addChild(fill)
    }

    fun setPrimaryColor(color: Int) {
        fill.color = color
    }

    fun setSecondaryColor(color: Int) {
        track.color = color
    }

    var fillColor: Int
        get() = fill.color
        set(value) {
            fill.color = value
        }

    override var backgroundColor: Int
        get() = track.color
        set(value) {
            track.color = value
        }

    var fillAlpha: Float
        get() = fill.alpha
        set(value) {
            fill.alpha = value
        }

    override var backgroundAlpha: Float
        get() = track.alpha
        set(value) {
            track.alpha = value
        }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun setProgress(percent: Float) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        progress = percent.coerceIn(0f, 100f)
        invalidate()
    }

    fun setPercent(percent: Float) {
        setProgress(percent)
    }

    override fun layout() {
        track.setSize(width, height)
        // For example, 40 percent of a 200-pixel-wide bar gives a fill 80 pixels wide.
        fill.setSize(width * progress / 100f, height)
    }
}

package app.ui.button

import rs.lib.mp.event.Signal

/**
 * The bottom edge, in stage pixels, past which scrolled controls are dimmed; -1 means none.
 */
class ScrollLimits {
    val onChange: Signal? = Signal()
    private var bottom = -1

    fun getBottom(): Int = bottom

    fun setLevel(value: Int) {
        if (bottom == value) return
        bottom = value
        onChange?.dispatch(null)
    }
}

package app.ui.button

import rs.lib.mp.event.Signal
import ui.widgets.FlowGroup

/**
 * The bottom edge, in stage pixels, past which scrolled controls are dimmed; -1 means none. It
 * draws nothing itself; a screen may keep it in its tree and stack side controls in it.
 */
class ScrollLimits : FlowGroup() {
    val onChange: Signal? = Signal()
    private var bottom = -1

    fun getBottom(): Int = bottom

    fun setLevel(value: Int) {
        if (bottom == value) return
        bottom = value
        onChange?.dispatch(null)
    }
}

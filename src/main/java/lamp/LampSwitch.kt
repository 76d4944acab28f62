package lamp

import rs.lib.mp.event.Signal

/**
 * Whether the lamps of a scene are lit; [onChange] is dispatched when that flips.
 */
open class LampSwitch {
    val onChange = Signal()
    private var on = false

    fun isOn(): Boolean = on

    fun setOn(value: Boolean) {
        if (on == value) return
        on = value
        onChange.dispatch(null)
    }
}

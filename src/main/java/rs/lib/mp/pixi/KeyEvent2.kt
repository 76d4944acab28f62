package rs.lib.mp.pixi

import rs.lib.mp.event.MpEvent

/**
 * Keyboard event. The meaning of the action value is left to subclasses.
 */
abstract class KeyEvent2(
    val keyCode: Int,
    val modifiers: Int,
    private val timestamp: Long
) : MpEvent("RsKeyEvent") {
    abstract fun getAction(): Int

    /**
     * How many times the key has repeated while held; 0 for the first press
     */
    abstract fun getRepeatCount(): Int

    companion object {
    }
}

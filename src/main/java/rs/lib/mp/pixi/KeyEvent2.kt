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

    companion object {
    }
}

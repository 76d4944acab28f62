package rs.lib.mp.ui

import app.ui.button.BaseController
import app.ui.button.IPressable
import rs.lib.mp.pixi.KeyEvent2

/**
 * A holder that can be held down: the pressed state goes to its skin, and key presses reach
 * [doKeyDown] and [doKeyUp] while it has the focus.
 */
open class Button(content: BaseController?) : Holder(content) {
    private var pressed = false

    fun isPressed(): Boolean = pressed

    open fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        (getSkin() as? IPressable)?.setPressed(value)
        invalidateSkin()
    }

    override fun onKeyEvent(e: KeyEvent2) {
        handleKeyEvent(e)
    }

    /**
     * Action 0 is a key going down, any other a key coming up.
     */
    protected open fun handleKeyEvent(e: KeyEvent2) {
        if (e.getAction() == 0) doKeyDown(e) else doKeyUp(e)
    }

    protected open fun doKeyDown(e: KeyEvent2) {}

    protected open fun doKeyUp(e: KeyEvent2) {}

    override fun getTypeName(): String = "Button"

    /**
     * The colour of the texts while focused
     */
    var focusedColor = 0xFFFFFF
}

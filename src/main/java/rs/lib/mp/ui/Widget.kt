package rs.lib.mp.ui

import app.ui.button.BaseController

/**
 * A HUD part built around one button, which it shows as its content.
 */
open class Widget(private val button: BaseController) : UiComponent(button) {
    fun getButton(): BaseController = button
}

package rs.lib.mp.ui

import app.ui.button.BaseController
import rs.lib.mp.pixi.DisplayObject

/**
 * A named part of the HUD that shows its content, if any, as its only child.
 */
open class UiComponent(val content: DisplayObject? = null) : BaseController() {
    init {
        content?.let { addChild(it) }
    }

    /**
     * The kind of part, for logs and layout lookups.
     */
    open fun getTypeName(): String = "UiComponent"
}

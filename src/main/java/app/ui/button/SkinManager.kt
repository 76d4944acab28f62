/*
 * Maps style names to skin handlers and applies the matching one to a control. It also holds the
 * shared font styles, which a concrete skin must assign before they are read. Lookup uses the
 * control's styleName first, then its name within that style.
 */
package app.ui.button

import graphics.sprite.FontStyle

abstract class SkinManager {
    abstract class SkinHandler {
        abstract fun apply(control: BaseController)
    }

    /**
     * For each style name: a default handler plus handlers for specific control names.
     */
    private inner class HandlerEntry {
        var handler: SkinHandler? = null
        var handlerMap: HashMap<String, SkinHandler>? = null
    }

    /**
     * lateinit: reading one before a subclass sets it throws.
     */
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var largeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    private val handlers = HashMap<String, HandlerEntry>()
    /**
     * Registering again under the same style and name replaces the earlier handler.
     */
    fun register(handler: SkinHandler, className: String, name: String? = null) {
        var entry = handlers[className]
        if (entry == null) {
            entry = HandlerEntry()
            handlers[className] = entry
        }
        if (name != null) {
            if (entry.handlerMap == null) entry.handlerMap = HashMap<String, SkinHandler>()
            entry.handlerMap!![name] = handler
        } else {
            entry.handler = handler
        }
    }

    fun reset() {
        handlers.clear()
        buildSkin()
    }

    protected abstract fun buildSkin()

    /**
     * Example: for styleName "RsButton" and name "ok", a handler registered under "ok" is used,
     * otherwise the style's default. A missing styleName, entry or handler leaves the control
     * unchanged.
     */
    fun applySkin(c: BaseController) {
        val skin = c.styleName ?: return
        val entry = handlers[skin]
        var handler: SkinHandler? = null
        if (entry != null) {
            val name = c.name
            if (name != null && entry.handlerMap != null) {
                handler = entry.handlerMap!![name]
            }
            if (handler == null) handler = entry.handler
        }
        handler?.apply(c)
    }

    val mediumFont: FontStyle
        get() = mediumFontStyle

    val smallFont: FontStyle
        get() = smallFontStyle

    /** The text style of controls that name none. */
    fun getDefaultStyle(): FontStyle = mediumFontStyle

    /** As [getDefaultStyle]. */
    val fontStyle: FontStyle
        get() = mediumFontStyle
}

package app.ui.button

import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayObject

/**
 * A control's skin painted from the ui manager's scheme: its colour and alpha come from scheme
 * keys or fixed values, and a second, dark pair takes over while the control is held down.
 * A dark value that is not set falls back to the plain one.
 */
open class ColoredSkin(body: DisplayObject) : AlphaSkin(body) {
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private var darkAlphaKey: String? = null
    private var darkColorKey: String? = null
    private var alphaValue = Float.NaN
    private var colorValue: Int? = null
    private var darkAlphaValue = Float.NaN
    private var darkColorValue: Int? = null

    private val schemeListener = ObjectEventListener<Any?> { applyColors() }

    override fun setAlphaKey(value: String?) {
        alphaKey = value
        applyColors()
    }

    override fun setColorKey(value: String?) {
        colorKey = value
        applyColors()
    }

    fun setDarkAlphaKey(value: String) {
        darkAlphaKey = value
        applyColors()
    }

    fun setDarkColorKey(value: String) {
        darkColorKey = value
        applyColors()
    }

    fun setAlphaValue(value: Float) {
        alphaValue = value
        applyColors()
    }

    fun setColorValue(value: Int) {
        colorValue = value
        applyColors()
    }

    fun setDarkAlphaValue(value: Float) {
        darkAlphaValue = value
        applyColors()
    }

    fun setDarkColorValue(value: Int) {
        darkColorValue = value
        applyColors()
    }

    override fun applyAlpha() {
        applyColors()
    }

    /**
     * A fixed value wins over a key; with neither, that part of the body is left as it is.
     */
    private fun applyColors() {
        val ui = stage?.uiManager ?: return
        val dark = isPressed && (darkColorKey != null || darkColorValue != null || darkAlphaKey != null || !darkAlphaValue.isNaN())
        val color = if (dark) darkColorValue ?: darkColorKey?.let { ui.getIntProperty(it) } else null
        val plainColor = colorValue ?: colorKey?.let { ui.getIntProperty(it) }
        (color ?: plainColor)?.let { body.color = it }
        val alpha = if (dark) {
            if (!darkAlphaValue.isNaN()) darkAlphaValue else darkAlphaKey?.let { ui.getFloatProperty(it) }
        } else null
        val plainAlpha = if (!alphaValue.isNaN()) alphaValue else alphaKey?.let { ui.getFloatProperty(it) }
        (alpha ?: plainAlpha)?.let { body.alpha = it }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.events.add(schemeListener)
        applyColors()
    }

    override fun doStageRemoved() {
        requireStage().uiManager.events.remove(schemeListener)
        super.doStageRemoved()
    }
}

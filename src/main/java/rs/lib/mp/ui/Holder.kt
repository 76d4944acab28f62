package rs.lib.mp.ui

import app.ui.button.BaseController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A control that shows a skin behind its content. With auto size it takes its content's size,
 * otherwise the content is stretched to the holder; the skin always covers the holder. Which skin
 * shows is chosen by [selectSkin] at each layout: the focused skin while focused, else the default.
 */
open class Holder(private val content: BaseController?) : BaseController() {
    private var defaultSkin: DisplayObject? = null
    private var focusedSkin: DisplayObject? = null
    private var currentSkin: DisplayObject? = null
    private var autoSize = false
    private var padding = 0f

    init {
        content?.let { addChild(it) }
    }

    fun getContent(): BaseController? = content

    /**
     * The skin on show now.
     */
    fun getSkin(): DisplayObject? = currentSkin

    fun setSkin(value: DisplayObject?) {
        setDefaultSkin(value)
    }

    fun getDefaultSkin(): DisplayObject? = defaultSkin

    fun setDefaultSkin(value: DisplayObject?) {
        if (defaultSkin === value) return
        defaultSkin = value
        invalidateSkin()
    }

    fun getFocusedSkin(): DisplayObject? = focusedSkin

    fun setFocusedSkin(value: DisplayObject?) {
        if (focusedSkin === value) return
        focusedSkin = value
        invalidateSkin()
    }

    fun setAutoSize(value: Boolean) {
        if (autoSize == value) return
        autoSize = value
        invalidate()
    }

    override fun isFocused(): Boolean = isFocusEnabled()

    override fun setFocused(value: Boolean) {
        super.setFocusEnabled(value)
        invalidateSkin()
    }

    /**
     * The focus manager moves the focus through here, so an override of [setFocused] sees it.
     */
    override fun setFocusEnabled(value: Boolean) {
        if (isFocusEnabled() == value) return
        setFocused(value)
    }

    fun invalidateSkin() {
        invalidate()
    }

    protected open fun selectSkin(): DisplayObject? {
        val focused = focusedSkin
        if (isFocused() && focused != null) return focused
        return defaultSkin
    }

    /**
     * Where the content starts, from the holder's left edge.
     */
    fun getContentX(): Float = content?.x ?: padding

    /**
     * Room between the holder's edges and its content, on every side.
     */
    fun setPadding(value: Float) {
        padding = value
        invalidate()
    }

    open fun getTypeName(): String = "Holder"

    open fun getDebugName(): String = name ?: getTypeName()

    override fun onLayout() {
        updateLayout()
        val skin = selectSkin()
        val prev = currentSkin
        if (prev !== skin) {
            if (prev != null && prev.parent === this) removeChild(prev)
            if (skin != null) addChildAt(skin, 0)
            currentSkin = skin
        }
        if (skin != null) DisplayUtil.setSizeOf(skin, width, height)
    }

    protected open fun updateLayout() {
        val c = content
        if (c != null) {
            c.x = padding
            c.y = padding
            if (autoSize) {
                c.validate()
                applySize(c.width + 2 * padding, c.height + 2 * padding, false)
            } else {
                c.setSize(width - 2 * padding, height - 2 * padding)
                c.validate()
            }
        }
    }

    /**
     * Lays out both the control and its skin again
     */
    fun invalidateAll() {
        invalidate()
        invalidateSkin()
    }

    /**
     * The skin shown when not focused
     */
    fun getRegularView(): DisplayObject? = getDefaultSkin()
}

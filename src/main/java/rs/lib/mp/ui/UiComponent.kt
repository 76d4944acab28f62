package rs.lib.mp.ui

import app.ui.button.BaseController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A named part of the HUD that shows its content, if any, as its only child.
 */
open class UiComponent(val content: BaseController? = null) : BaseController() {
    init {
        content?.let { addChild(it) }
    }

    private var background: DisplayObject? = null
    private var horizontalPadding = 0f
    private var verticalPadding = 0f

    /** Room left and right of the content. */
    fun setHorizontalPadding(value: Float) {
        horizontalPadding = value
        invalidate()
    }

    /** Room above and below the content. */
    fun setVerticalPadding(value: Float) {
        verticalPadding = value
        invalidate()
    }

    /**
     * Places the content inside the padding and takes its size plus the padding, unless a size
     * was set.
     */
    public override fun update() {
        val c = content ?: return
        c.validate()
        c.x = horizontalPadding
        c.y = verticalPadding
        applySize(c.width + 2 * horizontalPadding, c.height + 2 * verticalPadding, false)
    }

    /**
     * The laid-out size, that the background is stretched to
     */
    val layoutWidth: Float
        get() = width

    val layoutHeight: Float
        get() = height

    /**
     * The kind of part, for logs and layout lookups.
     */
    open fun getTypeName(): String = "UiComponent"

    /**
     * What shows the part: its content, else the part itself.
     */
    fun getDefaultView(): DisplayObject = content ?: this

    /**
     * The view that points at the part, for guides and tooltips.
     */
    open fun getIndicatorView(): DisplayObject? = getDefaultView()

    fun getBackground(): DisplayObject? = background

    fun hasBackground(): Boolean = background != null

    /**
     * Puts the background behind the other children.
     */
    fun setBackground(value: DisplayObject?) {
        background?.let { removeChild(it) }
        background = value
        value?.let { addChildAt(it, 0) }
        invalidate()
    }

    fun layoutBackground() {
        DisplayUtil.setSizeOf(background, layoutWidth, layoutHeight)
    }

    /**
     * Held down by a pointer
     */
    open var isPressed = false

    open val logTag: String
        get() = getTypeName()

    val skin: DisplayObject?
        get() = background

    /**
     * Fades the part to [value]
     */
    fun setTargetAlpha(value: Float) {
        animateAlpha(value)
    }

    /**
     * The background, that the skin gives.
     */
    fun setSkin(value: DisplayObject?) {
        setBackground(value)
    }
}

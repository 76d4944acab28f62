package rs.lib.mp.gl.ui

import app.ui.button.IPressable
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite

/**
 * A control's skin that tells its states apart by the alpha of its body: up, pressed, selected,
 * and dimmed when scrolled past a limit.
 */
open class AlphaSkin(val body: DisplayObject) : DisplayContainer(), Sprite, IPressable {
    var upAlpha = 1f
    var pressedAlpha = 0.6f
    var selectedAlpha = 0.8f
    var isPressed = false
        private set
    private var selected = false
    private var highlighted = false
    private var beyondLimit = false
    private var limitAlpha = 0f

    init {
        addChild(body)
    }

    override var width: Float
        get() = DisplayUtil.getWidthOf(body)
        set(value) {
            DisplayUtil.setWidthOf(body, value)
        }

    override var height: Float
        get() = DisplayUtil.getHeightOf(body)
        set(value) {
            DisplayUtil.setHeightOf(body, value)
        }

    override fun setSize(w: Float, h: Float) {
        DisplayUtil.setSizeOf(body, w, h)
    }

    override fun setPressed(value: Boolean) {
        if (isPressed == value) return
        isPressed = value
        applyAlpha()
    }

    fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        applyAlpha()
    }

    /**
     * Alpha while scrolled past the limit; 0 means the skin ignores limits.
     */
    fun getLimitAlpha(): Float = limitAlpha

    fun setLimitAlpha(value: Float) {
        limitAlpha = value
    }

    fun setBeyondLimit(value: Boolean) {
        if (beyondLimit == value) return
        beyondLimit = value
        applyAlpha()
    }

    open fun applyAlpha() {
        body.alpha = when {
            !isWorldEnabled && !disabledAlpha.isNaN() -> disabledAlpha
            beyondLimit && limitAlpha != 0f -> limitAlpha
            isPressed -> pressedAlpha
            selected || highlighted -> selectedAlpha
            else -> upAlpha
        }
    }

    /**
     * A guide points at the button: it shows at [selectedAlpha] until [stopHighlight]
     */
    fun startHighlight() {
        highlighted = true
        applyAlpha()
    }

    fun stopHighlight() {
        highlighted = false
        applyAlpha()
    }

    fun highlight() {
        startHighlight()
    }

    fun unhighlight() {
        stopHighlight()
    }

    private var disabledAlpha = Float.NaN

    /** The alpha while the skin is not enabled; NaN keeps the other alphas then. */
    fun setDisabledAlpha(value: Float) {
        disabledAlpha = value
        applyAlpha()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            super.isWorldEnabled = value
            applyAlpha()
        }

    /** Sets [upAlpha] from a 0..255 value. */
    fun setBaseAlpha(value: Int) {
        upAlpha = value / 255f
        applyAlpha()
    }

    private var colorKey: String? = null
    private var alphaKey: String? = null
    private var fixedColor = -1
    private var fixedAlpha = Float.NaN

    /** The theme property the body's colour comes from; null takes the fixed colour. */
    open fun setColorKey(value: String?) {
        colorKey = value
        applyColors()
    }

    /** The theme property the up alpha comes from; null takes the fixed alpha. */
    open fun setAlphaKey(value: String?) {
        alphaKey = value
        applyColors()
    }

    fun setFixedColor(value: Int) {
        fixedColor = value
        applyColors()
    }

    /** The up alpha without an alpha key; NaN keeps the current one. */
    fun setFixedAlpha(value: Float) {
        fixedAlpha = value
        applyColors()
    }

    private fun applyColors() {
        val theme = stage?.hitTester
        val color = colorKey?.let { theme?.getIntProperty(it) } ?: fixedColor
        if (color != -1) body.color = color
        val alpha = alphaKey?.let { theme?.getFloatProperty(it) } ?: fixedAlpha
        if (!alpha.isNaN()) upAlpha = alpha
        applyAlpha()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        applyColors()
    }

    private var fillSkin: DisplayObject? = null
    private var borderSkin: DisplayObject? = null

    /** The skin drawn under the body; null for none. */
    fun setFillSkin(value: DisplayObject?) {
        fillSkin?.let { removeChild(it) }
        fillSkin = value
        value?.let { addChildAt(it, 0) }
    }

    /** The skin drawn over the body; null for none. */
    fun setBorderSkin(value: DisplayObject?) {
        borderSkin?.let { removeChild(it) }
        borderSkin = value
        value?.let { addChild(it) }
    }

    /** Fades the whole skin, on top of its state's alpha. */
    fun setFade(value: Float) {
        alpha = value
    }

    val isHighlighted: Boolean
        get() = highlighted
}

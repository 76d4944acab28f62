package rs.lib.mp.ui

import app.ui.button.BaseController
import graphics.sprite.TextField
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.max

/**
 * A control that shows an optional icon and a text label side by side, centred on one line
 * between its left and right padding; it takes the size of what it shows.
 */
open class LabelButton(private var icon: DisplayObject?, private val label: TextField) : BaseController() {
    private var paddingLeft = 0f
    private var paddingRight = 0f
    private var iconGap = 0f

    init {
        icon?.let { addChild(it) }
        addChild(label)
    }

    fun getLabel(): TextField = label

    fun setText(value: String) {
        label.text = value
        invalidate()
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        invalidate()
    }

    override fun onLayout() {
        val iconWidth = icon?.let { DisplayUtil.getWidthOf(it) } ?: 0f
        val iconHeight = icon?.let { DisplayUtil.getHeightOf(it) } ?: 0f
        val h = max(label.height, iconHeight)
        var x = paddingLeft
        icon?.let {
            it.x = x
            it.y = (h - iconHeight) / 2
            x += iconWidth + iconGap
        }
        label.x = x
        label.y = (h - label.height) / 2
        applySize(x + label.width + paddingRight, h, false)
    }

    fun setIcon(value: DisplayObject?) {
        if (icon === value) return
        icon?.let { removeChild(it) }
        icon = value
        value?.let { addChildAt(it, 0) }
        invalidate()
    }

    /** Space between the icon and the label. */
    fun setIconGap(value: Float) {
        if (iconGap == value) return
        iconGap = value
        invalidate()
    }
}

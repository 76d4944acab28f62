package rs.lib.mp.ui

import graphics.sprite.TextField
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject

/**
 * An icon followed by a text label, in a row.
 */
class LabelledRow(val icon: DisplayObject, private val label: TextField) : FlowContainer(HorizontalLayout()) {
    init {
        addChild(icon)
        addChild(label)
    }

    fun getLabel(): TextField = label

    fun setGap(value: Float) {
        checkNotNull(layout).setGap(value)
        invalidateLayout()
    }
}

package rs.lib.mp.ui

import graphics.sprite.BlurFilter
import layout.RoundRectBuilder
import rs.lib.mp.pixi.DisplayObject

/**
 * An icon followed by a text label, in a row.
 */
class LabelledRow(val icon: DisplayObject, private val label: BlurFilter) : FlowContainer(RoundRectBuilder()) {
    init {
        addChild(icon)
        addChild(label)
    }

    fun getLabel(): BlurFilter = label

    fun setGap(value: Float) {
        checkNotNull(layout).setGap(value)
        invalidateLayout()
    }
}

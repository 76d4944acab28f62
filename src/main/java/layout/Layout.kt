package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite

/**
 * Places the children of a flow container along one axis and gives the size they take, padding
 * included. align places a child across the axis: 0 start, 1 centre, 2 end.
 */
abstract class Layout {
    protected var gap = 0f
    protected var padding = 0f
    protected var align = 0

    fun setGap(value: Float) {
        gap = value
    }

    fun setPadding(value: Float) {
        padding = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    /**
     * Positions the visible children and returns the width and height they take.
     */
    fun apply(children: List<DisplayObject>): FloatArray {
        val visible = children.filter { it.isVisible }
        var along = padding
        var across = 0f
        for (child in visible) {
            across = kotlin.math.max(across, acrossSize(child))
        }
        for ((i, child) in visible.withIndex()) {
            if (i > 0) along += gap
            val free = across - acrossSize(child)
            val offset = padding + when (align) {
                1 -> free / 2
                2 -> free
                else -> 0f
            }
            place(child, along, offset)
            along += alongSize(child)
        }
        along += padding
        return size(along, across + 2 * padding)
    }

    protected abstract fun alongSize(child: DisplayObject): Float
    protected abstract fun acrossSize(child: DisplayObject): Float
    protected abstract fun place(child: DisplayObject, along: Float, across: Float)
    protected abstract fun size(along: Float, across: Float): FloatArray

    protected fun widthOf(child: DisplayObject) = (child as? Sprite)?.width ?: 0f
    protected fun heightOf(child: DisplayObject) = (child as? Sprite)?.height ?: 0f
}

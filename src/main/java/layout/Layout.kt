package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite

/**
 * Places the children of a flow container along one axis and gives the size they take, padding
 * included. align places a child across the axis: 0 start, 1 centre, 2 end.
 */
abstract class Layout {
    protected var gapSize = 0f
    protected var paddingSize = 0f
    protected var alignment = 0
    private var leftPadding = 0f
    private var rightPadding = 0f

    fun setGap(value: Float) {
        gapSize = value
    }

    fun setPadding(value: Float) {
        paddingSize = value
    }

    fun setAlign(value: Int) {
        alignment = value
    }

    /**
     * Extra room before the first child, along the axis.
     */
    fun setLeftPadding(value: Float) {
        leftPadding = value
    }

    /**
     * Extra room after the last child, along the axis.
     */
    fun setRightPadding(value: Float) {
        rightPadding = value
    }

    /**
     * Hidden children keep their place and room, as in a list that hides what is scrolled away.
     */
    var keepHiddenRoom = false

    /**
     * Positions the visible children and returns the width and height they take.
     */
    fun apply(children: List<DisplayObject>): FloatArray {
        val visible = children.filter { keepHiddenRoom || it.isVisible }
        var along = paddingSize + leftPadding
        var across = 0f
        for (child in visible) {
            across = kotlin.math.max(across, acrossSize(child))
        }
        for ((i, child) in visible.withIndex()) {
            if (i > 0) along += gapSize
            val free = across - acrossSize(child)
            val offset = paddingSize + when (alignment) {
                1 -> free / 2
                2 -> free
                else -> 0f
            }
            place(child, along, offset)
            along += alongSize(child)
        }
        along += paddingSize + rightPadding
        return size(along, across + 2 * paddingSize)
    }

    protected abstract fun alongSize(child: DisplayObject): Float
    protected abstract fun acrossSize(child: DisplayObject): Float
    protected abstract fun place(child: DisplayObject, along: Float, across: Float)
    protected abstract fun size(along: Float, across: Float): FloatArray

    protected fun widthOf(child: DisplayObject) = (child as? Sprite)?.width ?: 0f
    protected fun heightOf(child: DisplayObject) = (child as? Sprite)?.height ?: 0f
}

package layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Column layout: children top to bottom, aligned horizontally by align.
 */
class VerticalLayout : Layout() {
    fun setHorizontalAlign(value: Int) {
        alignment = value
    }

    override fun alongSize(child: DisplayObject) = heightOf(child)
    override fun acrossSize(child: DisplayObject) = widthOf(child)

    override fun place(child: DisplayObject, along: Float, across: Float) {
        child.x = across
        child.y = along
    }

    override fun size(along: Float, across: Float) = floatArrayOf(across, along)

    /**
     * The column is as tall as its children, so it has no free room to align them in.
     */
    fun setVerticalAlign(value: Int) {
    }
}

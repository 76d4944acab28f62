package layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Row layout: children left to right, aligned vertically by align.
 */
class RoundRectBuilder : Layout() {
    fun setVerticalAlign(value: Int) {
        alignment = value
    }

    override fun alongSize(child: DisplayObject) = widthOf(child)
    override fun acrossSize(child: DisplayObject) = heightOf(child)

    override fun place(child: DisplayObject, along: Float, across: Float) {
        child.x = along
        child.y = across
    }

    override fun size(along: Float, across: Float) = floatArrayOf(along, across)

    /**
     * The room between the children
     */
    fun setSpacing(value: Float) {
        setGap(value)
    }
}

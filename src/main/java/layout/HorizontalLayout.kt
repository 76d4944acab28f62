package layout

import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject

/**
 * Row layout: children left to right, aligned vertically by align.
 */
class HorizontalLayout : Layout() {
    /**
     * In right-to-left locales the row runs leftwards from x 0, the first child at the right.
     */
    var reversed = false

    fun setVerticalAlign(value: Int) {
        alignment = value
    }

    override fun alongSize(child: DisplayObject) = widthOf(child)
    override fun acrossSize(child: DisplayObject) = heightOf(child)

    override fun place(child: DisplayObject, along: Float, across: Float) {
        child.x = if (reversed && Localizer.isRtl) -along - widthOf(child) else along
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

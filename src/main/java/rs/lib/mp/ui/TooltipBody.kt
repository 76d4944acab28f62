package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite

/**
 * A tooltip's look: a box behind the text and a pointer at the target. The pointer's pivot is at
 * its tip, so it is placed by where it points.
 */
class TooltipBody(val pointer: DisplayObject, val box: DisplayObject) : DisplayContainer(), Sprite {
    init {
        addChild(box)
        addChild(pointer)
    }

    override var width: Float
        get() = DisplayUtil.getWidthOf(box)
        set(value) {
            DisplayUtil.setWidthOf(box, value)
        }

    override var height: Float
        get() = DisplayUtil.getHeightOf(box)
        set(value) {
            DisplayUtil.setHeightOf(box, value)
        }

    override fun setSize(w: Float, h: Float) {
        DisplayUtil.setSizeOf(box, w, h)
    }
}

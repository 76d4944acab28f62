package rs.lib.mp.ui

import app.ui.button.BaseController
import layout.HorizontalLayout

/**
 * A row of controls, left to right.
 */
class HorizontalContainer : FlowContainer(HorizontalLayout()) {
    /**
     * Places the items across the row: 0 top, 1 centre, 2 bottom.
     */
    fun setAlignment(value: Int) {
        layout?.setAlign(value)
        invalidate()
    }

    /**
     * Adds [item] at the end of the row, placed across it by [align].
     */
    fun addItem(item: BaseController, align: Int) {
        setAlignment(align)
        addChild(item)
    }
}

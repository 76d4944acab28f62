package rs.lib.mp.ui

import app.ui.button.BaseController
import layout.Layout

/**
 * A control whose children are placed by its layout; its size is what the layout takes.
 */
open class FlowContainer(var layout: Layout?) : BaseController() {
    private var autoSize = true

    override fun onLayout() {
        val l = layout ?: return
        val size = l.apply(children)
        if (autoSize) applySize(size[0], size[1], false)
    }

    /**
     * With auto size the container takes the size its layout needs, else it keeps the size set.
     */
    fun setAutoSize(value: Boolean) {
        if (autoSize == value) return
        autoSize = value
        invalidate()
    }
}

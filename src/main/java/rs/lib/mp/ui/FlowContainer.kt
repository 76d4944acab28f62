package rs.lib.mp.ui

import app.ui.button.BaseController
import layout.Layout

/**
 * A control whose children are placed by its layout; its size is what the layout takes.
 */
open class FlowContainer(var layout: Layout?) : BaseController() {
    override fun onLayout() {
        val l = layout ?: return
        val size = l.apply(children)
        applySize(size[0], size[1], false)
    }
}

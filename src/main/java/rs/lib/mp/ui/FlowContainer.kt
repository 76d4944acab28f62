package rs.lib.mp.ui

import app.ui.button.BaseController
import layout.Layout

/**
 * A control whose children are placed by its layout; its size is what the layout takes. Without a
 * layout it lays out its own parts.
 */
open class FlowContainer(var layout: Layout?) : BaseController() {
    private var autoSize = true
    private var fillWidth = false

    override fun onLayout() {
        val l = layout ?: return super.onLayout()
        val size = l.apply(children)
        if (autoSize) applySize(if (fillWidth && !explicitWidth.isNaN()) explicitWidth else size[0], size[1], false)
    }

    /**
     * With auto size the container takes the size its layout needs, else it keeps the size set.
     */
    fun setAutoSize(value: Boolean) {
        if (autoSize == value) return
        autoSize = value
        invalidate()
    }

    /**
     * With fill width the container keeps the width it is given; only its height follows the layout.
     * Until it is given one, it takes the layout's.
     */
    fun setFillWidth(value: Boolean) {
        if (fillWidth == value) return
        fillWidth = value
        invalidate()
    }
}

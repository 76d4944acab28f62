package app.ui.skin

import app.ui.button.BaseController
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The row of actions under the phone's inspector, for the moment the inspector shows. It is
 * shown only while the hud asks for the actions.
 */
class ActionsController(val momentModel: MomentModel) : BaseController() {
    private var showActions = false

    fun setShowActions(value: Boolean) {
        if (showActions == value) return
        showActions = value
        setVisible(value)
        invalidate()
    }

    override fun onLayout() {
        var x = 0f
        var rowHeight = 0f
        for (child in children) {
            if (child !is BaseController) continue
            child.x = x
            x += child.width
            rowHeight = maxOf(rowHeight, child.height)
        }
        setSize(x, if (showActions) rowHeight else 0f)
    }
}

/*
 * Shows the inspector's moment as a TimeLabel that is the item's root; the label is built from
 * inspector.momentModel.moment the first time getRoot asks for it.
 */
package app.inspector

import app.ui.skin.TimeLabel
import rs.lib.mp.pixi.DisplayObject

class MomentItem : InspectorItem() {
    private val label: Lazy<TimeLabel> = lazy { createMoment() }

    private fun getMoment(): TimeLabel {
        return label.value
    }

    override fun getRoot(): DisplayObject {
        return getMoment()
    }

    private fun createMoment(): TimeLabel {
        return TimeLabel(inspector.momentModel.moment)
    }

    override fun update() {
    }

    override fun createChildren() {
    }

    override fun destroyChildren() {
    }

}

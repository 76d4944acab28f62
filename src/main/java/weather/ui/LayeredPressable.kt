/*
 * Stacks back under front in one group, sizes both to the group and forwards the pressed state to
 * each layer that implements IPressable.
 */
package weather.ui

import app.ui.button.IPressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.LayoutUtil
import ui.widgets.FlowGroup

class LayeredPressable(
    private val front: DisplayObject,
    private val back: DisplayObject
) : FlowGroup(), IPressable {

    init {
        // The back layer is added first so it draws beneath the front.
        addChild(back)
        addChild(front)
    }

    override fun setPressed(z: Boolean) {
        val pressable = front
        if (pressable is IPressable) {
            pressable.setPressed(z)
        }
        val overlay = back
        if (overlay is IPressable) {
            overlay.setPressed(z)
        }
    }

    override fun doLayout() {
        val layoutHelper = LayoutUtil
        layoutHelper.setSize(back, width, height)
        layoutHelper.setSize(front, width, height)
    }
}

package sky2

import landscapecontext.LandscapeContext
import lc.Sky
import rs.lib.mp.pixi.DisplayObject
import ui.widgets.FlowGroup

/**
 * A layer of a [sky], sized to it by the sky's host and laid out in [doLayout] (no rows of
 * children). An added or removed child is told to [onChange]; [update] lays the layer out again.
 */
abstract class SkyLayer(val sky: Sky) : FlowGroup() {
    /** The landscape the sky is over. */
    val context: LandscapeContext
        get() = sky.landscape

    protected open fun onChange(remove: Boolean) {}

    fun update() {
        invalidate()
    }

    override fun doLayout() {}

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        onChange(false)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        onChange(false)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        onChange(true)
    }
}

/*
 * Wraps at most one child controller and sizes itself to match it. setChild swaps the child and
 * moves the change listener from the old child to the new one. onLayout validates the child,
 * places it at its own pivot and applies the child's size, or 20 by 20 when it has no child.
 */
package app.ui.skin

import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.ui.button.BaseController

class ButtonHolder(child: BaseController?) : BaseController() {
    private var updating = false

    private var child: BaseController? = null

    // Changes reported while this holder lays out its child are ignored.
    private val childListener = ObjectEventListener { _: Any? ->
        if (updating) return@ObjectEventListener
        invalidate()
    }

    init {
        if (child != null) {
            setChild(child)
        }
    }

    fun setChild(c: BaseController?) {
        if (child === c) return
        child?.let { previous ->
            previous.eventSignal.remove(childListener)
            removeChild(previous)
        }
        child = c
        if (c != null) {
            addChild(c)
            c.eventSignal.add(childListener)
        }
        invalidate()
    }

    override fun onLayout() {
        // The flag stays set while the child validates, so change events the child raises during
        // this layout do not call invalidate again and start another layout.
        updating = true
        val c = child
        val width: Float
        val height: Float
        if (c != null) {
            c.validate()
            width = c.width
            height = c.height
            c.x = c.pivotX
            c.y = c.pivotY
        } else {
            width = 20.0f
            height = 20.0f
        }
        applySize(width, height, false)
        updating = false
    }
}

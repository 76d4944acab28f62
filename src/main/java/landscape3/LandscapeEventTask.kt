/*
 * Base flow group for widgets that react to events from a LandscapeContext. The shared listener is
 * subscribed to the context's onEvent only while the group is enabled. Each event is forwarded to
 * the abstract onLandscapeEvent that subclasses implement.
 */
package landscape3

import landscapecontext.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import ui.widgets.FlowGroup

abstract class LandscapeEventTask(private val landscapeContext: LandscapeContext) : FlowGroup() {
    protected val context
        get() = landscapeContext

    private val listener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onLandscapeEvent(value)
        }
    }

    @JvmName("getContextStage")
    fun getStage() = landscapeContext.stage

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(newIsEnabled) {
            // Setting the same value twice returns early, so the listener is never added twice or
            // removed when it was not added.
            if (super.isEnabled == newIsEnabled) return
            super.isEnabled = newIsEnabled
            if (newIsEnabled) {
                landscapeContext.onEvent.add(listener)
            } else {
                landscapeContext.onEvent.remove(listener)
            }
        }

    /**
     * Should be overwritten by child class to add special processing of events coming from the landscape in context.
     */
    abstract protected fun onLandscapeEvent(e: Event)
}

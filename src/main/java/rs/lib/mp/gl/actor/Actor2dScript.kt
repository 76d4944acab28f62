package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.RsEvent
import script.Script

abstract class Actor2dScript(
    @JvmField var actor: PhysicsActor
) : Script() {

    private var visible = true

    fun isVisible(): Boolean = visible

    /**
     * Whether what the script drives can be seen; [doVisibleChange] hears a change.
     */
    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        doVisibleChange(value)
    }

    protected open fun doVisibleChange(visible: Boolean) {
    }

    override fun onStart() {
        doStart()
        updateVisibility()
    }

    protected open fun doStart() {
    }

    fun dispose() {
        doDispose()
    }

    protected open fun doDispose() {
    }

    /**
     * Override this method if this event can be handled by the script.
     */
    open fun onEvent2(event: RsEvent) {
        // override this method if this event can be handled by the script
    }

    /**
     * Called after [event] has been passed to the Actor2dScript parents.
     */
    protected open fun doEvent(event: RsEvent) {
        // override this method if this event can be handled by the script
    }

    /**
     * Calls only onEvent2 on this script; it does not walk the parent chain the way propagateEvent
     * does.
     */
    fun dispatchEvent(event: RsEvent) {
        onEvent2(event)
    }

    /**
     * Used then this script is nested
     */
    open fun propagateEvent(e: RsEvent) {
        // Parents see the event before this script, so the outermost Actor2dScript handles it
        // first and this one last.
        val parent = parent
        if (parent is Actor2dScript) {
            parent.propagateEvent(e)
        }
        doEvent(e)
    }

    /** Shows what the script drives as its start state wants it; called once the script starts. */
    protected open fun updateVisibility() {
    }
}

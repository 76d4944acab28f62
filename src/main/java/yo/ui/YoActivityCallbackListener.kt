/*
 * Runs a set of listeners when the observed lifecycle starts, but only while the holder has marked
 * it active. Callers add listeners through getCallbacks and switch them on with setActive, and
 * onDestroy clears every listener.
 */
package yo.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.Signal

/**
 * Fires callbacks from onStart only while active, and disposes them in onDestroy.
 */
class YoActivityCallbackListener(private val lifecycle: Lifecycle) : DefaultLifecycleObserver {
    private var active = false
    private val callbacks = Signal()

    private fun pauseCallbacks() {
        callbacks.removeAll()
    }

    private fun resumeCallbacks() {
        callbacks.dispatch()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Removes all listeners instead of suspending them, so nothing fires after destruction and
        // nothing fires again later.
        pauseCallbacks()
    }

    /**
     * Dispatches on every onStart while active, so the listeners run again each time the lifecycle
     * returns to started.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (!active) return
        resumeCallbacks()
    }

    fun getCallbacks(): Signal {
        return callbacks
    }

    fun setActive(active: Boolean) {
        // Fire at once when becoming active while the lifecycle is at least started
        val resumeCallbacks = this.active != active && active
        this.active = active
        // Example: if inactive and already started, setActive(true) fires once now; if only
        // created, it waits for onStart; calling setActive(true) while already active fires
        // nothing.
        if (resumeCallbacks && this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            resumeCallbacks()
        }
    }

    companion object
}

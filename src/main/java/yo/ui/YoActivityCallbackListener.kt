package yo.ui

import androidx.lifecycle.e_2
import androidx.lifecycle.j_2
import androidx.lifecycle.q_2
import rs.lib.mp.event.Signal

/**
 * Fires callbacks from g only while active, and disposes them in f.
 */
class YoActivityCallbackListener(private val lifecycle: j_2) : e_2 {
    private var active = false
    private val callbacks = Signal()

    private fun pauseCallbacks() {
        callbacks.dispose()
    }

    private fun resumeCallbacks() {
        callbacks.fire()
    }

    override fun a(owner: q_2) {
        super.a(owner)
    }

    override fun b(owner: q_2) {
        super.b(owner)
    }

    override fun d(owner: q_2) {
        super.d(owner)
    }

    override fun e(owner: q_2) {
        super.e(owner)
    }

    override fun f(owner: q_2) {
        pauseCallbacks()
    }

    override fun g(owner: q_2) {
        // An inactive listener never fires here; setActive fires later instead.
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
        if (resumeCallbacks && this.lifecycle.b().d(j_2.b_2.STARTED)) {
            resumeCallbacks()
        }
    }

    companion object
}

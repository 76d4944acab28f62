package rs.lib.thread

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import core.HostTask
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.thread.AbstractAndroidThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * The controller of a GL surface's render thread; it is made on that thread. Work is handed to
 * the thread through the view's event queue.
 */
open class AbstractGLThreadController(private val view: GLSurfaceView) : AbstractAndroidThreadController() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val delayed = HashMap<() -> Unit, Runnable>()
    override val deferrer = Deferrer(this)
    override val eventLoop: MotionSignal<Any?>? = null

    /**
     * A thread that has a controller already keeps it.
     */
    init {
        if (ThreadControllerRegistry.getControllerFor(thread) == null) ThreadControllerRegistry.register(this, thread)
    }

    /**
     * The render thread belongs to the view; after this, work posted here runs on the caller's
     * thread at once.
     */
    fun stop(wait: Boolean) {
        markDisposed(true)
        dispose()
    }

    override fun dispose() {
        markDisposed(true)
        if (ThreadControllerRegistry.getControllerFor(thread) === this) ThreadControllerRegistry.unregister(thread)
        synchronized(delayed) {
            delayed.values.forEach { mainHandler.removeCallbacks(it) }
            delayed.clear()
        }
        deferrer.destroy()
    }

    override fun postLambda(lambda: () -> Unit) {
        if (isDisposed) lambda() else view.queueEvent { lambda() }
    }

    override fun postRunnable(runnable: HostTask) {
        postLambda { runnable.run() }
    }

    override fun postDelayed2(lambda: () -> Unit, delay: Long) {
        val runnable = Runnable {
            synchronized(delayed) { delayed.remove(lambda) }
            postLambda(lambda)
        }
        synchronized(delayed) {
            delayed.put(lambda, runnable)?.let { mainHandler.removeCallbacks(it) }
        }
        mainHandler.postDelayed(runnable, delay)
    }

    override fun runOrPost(lambda: () -> Unit) {
        if (isAllowedThread()) lambda() else postLambda(lambda)
    }

    override fun flush() {}

    override fun cancel(lambda: () -> Unit) {
        val runnable = synchronized(delayed) { delayed.remove(lambda) } ?: return
        mainHandler.removeCallbacks(runnable)
    }
}

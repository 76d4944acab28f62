/*
 * Runs work on the thread behind an Android Handler: posted at once, run inline when already on
 * the owning thread, or delayed. Delayed lambdas are tracked in pendingRunnables, so posting the
 * same lambda again replaces the earlier run and cancel can remove it. postDelayed2 updates that
 * map directly when the main controller allows the calling thread, and otherwise posts the update
 * through the handler.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.MotionSignal
import core.HostTask
import core.Log
import core.Platform

class AndroidThreadController(private val handler: Handler) : AbstractAndroidThreadController() {
    /**
     * Maps each delayed lambda to the Runnable handed to the handler; an entry is removed when it
     * runs, is replaced or is cancelled.
     */
    private val pendingRunnables: MutableMap<() -> Unit, Runnable> = HashMap()
    override val deferrer = Deferrer(this)

    override val eventLoop: MotionSignal<Any?>?
        get() = null

    override fun dispose() {
        val thread = Looper.getMainLooper().thread
        ThreadControllerRegistry.unregister(thread)
    }

    override fun postLambda(lambda: () -> Unit) {
        handler.post { runPostedAction(lambda) }
    }

    override fun postDelayed2(lambda: () -> Unit, delay: Long) {
        val stackTrace = Log.stackTrace()
        val addDelayedAction = {
            postReplacing(
                lambda,
                stackTrace,
                delay
            )
        }
        if (Platform.mainThreadController().isAllowedThread()) {
            addDelayedAction.invoke()
        } else {
            Log.debug("postDelayed(), lambda=" + lambda.hashCode())
            handler.post { runMainAction(addDelayedAction) }
        }
    }

    private fun runMainAction(action: () -> Boolean) {
        action.invoke()
    }

    private fun postReplacing(
        lambda: () -> Unit,
        stackTrace: String?,
        delay: Long
    ): Boolean {
        // Posting f with 100 ms and then with 500 ms removes the first Runnable, so f runs once,
        // about 500 ms after the second call.
        val currentRunnable = pendingRunnables.remove(lambda)
        if (currentRunnable != null) {
            Log.debug("same lambda, removed current runnable\nstack trace...\n$stackTrace")
            handler.removeCallbacks(currentRunnable)
        }
        val newRunnable = Runnable { runPending(lambda) }
        pendingRunnables[lambda] = newRunnable
        return handler.postDelayed(newRunnable, delay)
    }

    private fun runPending(lambda: () -> Unit) {
        // Removed first, so if the lambda posts itself again, its new entry stays in the map.
        pendingRunnables.remove(lambda)
        lambda.invoke()
    }

    private fun runPostedAction(action: () -> Unit) {
        action.invoke()
    }

    override fun postRunnable(runnable: HostTask) {
        handler.post { runRunnable(runnable) }
    }

    private fun runRunnable(runnable: HostTask) {
        runnable.run()
    }

    override fun runOrPost(lambda: () -> Unit) {
        if (isAllowedThread()) {
            lambda.invoke()
            return
        }
        handler.post { runImmediately(lambda) }
    }

    private fun runImmediately(action: () -> Unit) {
        action.invoke()
    }

    override fun flush() {}
    override fun cancel(lambda: () -> Unit) {
        Platform.mainThreadController().assertThread()
        val runnable = pendingRunnables.remove(lambda)
        if (runnable == null) return
        handler.removeCallbacks(runnable)
    }
}

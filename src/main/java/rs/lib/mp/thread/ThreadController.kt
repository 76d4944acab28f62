package rs.lib.mp.thread

import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import core.HostTask
import rs.lib.mp.event.MotionSignal

/**
 * Runs code on one thread and checks that callers are on it.
 */
interface ThreadController {
    val mainDispatcher: CoroutineDispatcher
    val backgroundDispatcher: CoroutineDispatcher
    val eventLoop: MotionSignal<Any?>?
    val isDisposed: Boolean

    /**
     * Calls deferred to the end of the thread's current work.
     */
    val deferrer: Deferrer

    fun markDisposed(value: Boolean)

    fun dispose()

    /**
     * True on the controller's own thread.
     */
    fun isAllowedThread(): Boolean

    /**
     * Throws when called from another thread.
     */
    fun assertThread()

    fun checkThread() {
        assertThread()
    }

    fun checkCurrent() {
        assertThread()
    }

    fun isCurrentThread(): Boolean = isAllowedThread()

    fun isMainThread(): Boolean = Looper.getMainLooper().thread == Thread.currentThread()

    /**
     * Runs the lambda later on the controller's thread.
     */
    fun postLambda(lambda: () -> Unit)

    /**
     * Runs the lambda at once when called on the controller's thread, else posts it there.
     */
    fun post(lambda: () -> Unit) {
        runOrPost(lambda)
    }

    /**
     * Posts even when called on the controller's thread, so the lambda runs after the current work.
     */
    fun postLater(lambda: () -> Unit) {
        postLambda(lambda)
    }

    fun postRunnable(runnable: HostTask)

    /**
     * Runs [task] on this thread in its deferred pass, after the work queued before it.
     */
    fun postDeferred(task: HostTask) = post { deferrer.defer({ task.run() }, "postDeferred") }

    fun postDelayed2(lambda: () -> Unit, delay: Long)

    fun postDelayed(lambda: () -> Unit, delay: Long) {
        postDelayed2(lambda, delay)
    }

    /**
     * Runs the lambda on the controller's thread after delay ms; cancel takes it back.
     */
    fun schedule(lambda: () -> Unit, delay: Long) {
        postDelayed(lambda, delay)
    }

    /**
     * Runs the lambda at once on the controller's thread, else posts it there.
     */
    fun runOrPost(lambda: () -> Unit)

    fun flush()

    /**
     * Runs the calls deferred on this thread now.
     */
    fun tick() {
        deferrer.scheduleApply()
    }

    fun cancel(lambda: () -> Unit)

    /**
     * Queues the lambda behind the work already queued on the controller's thread.
     */
    fun enqueue(lambda: () -> Unit) {
        postLambda(lambda)
    }

    /**
     * Calls the lambda on the controller's thread: at once when already there, else posted.
     */
    fun call(lambda: () -> Unit) {
        runOrPost(lambda)
    }

    /**
     * Runs the work queued so far, so that a new job starts on an empty queue.
     */
    fun reset() {
        flush()
    }
}

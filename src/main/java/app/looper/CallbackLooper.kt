/*
 * Provides an abstract thread controller that keeps a time-ordered queue of delayed lambdas for
 * its own thread. postDelayed2 inserts each lambda by due time. runCallbacks must be called on
 * that thread; it runs every due lambda in order, then dispatches eventLoop. After dispose,
 * runOrPost runs lambdas inline and postDelayed2 drops them.
 */
package app.looper

import core.Log
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.thread.AbstractAndroidThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

abstract class CallbackLooper() : AbstractAndroidThreadController() {
    override val eventLoop = MotionSignal<Any?>()

    /**
     * callbacks and callbackTimes are parallel lists. callbacks[i] is due at callbackTimes[i], in
     * epoch milliseconds, and the times are kept in ascending order.
     */
    private var callbacks = ArrayList<() -> Unit>()
    private var callbackTimes = ArrayList<Long>()
    private val handler = Deferrer(this)

    init {
        ThreadControllerRegistry.register(this, thread)
    }

    override val deferrer: Deferrer
        get() = this.handler

    override fun dispose() {
        this.markDisposed(true)
        deferrer.destroy()
        callbackTimes.clear()
        callbacks.clear()
        ThreadControllerRegistry.unregister(thread)
    }

    override fun runOrPost(lambda: () -> Unit) {
        if (isDisposed) {
            // After disposal the lambda runs at once on the caller's thread instead of being
            // queued.
            lambda.invoke()
        } else if (isAllowedThread()) {
            lambda.invoke()
        } else {
            postLambda(lambda)
        }
    }

    override fun postDelayed2(lambda: () -> Unit, delay: Long) {
        if (isDisposed) {
            return
        }

        if (Thread.currentThread() !== thread && !isDisposed) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }

        val timeRaw = System.currentTimeMillis()
        val time = timeRaw + delay
        var index = -1
        var i = 0
        val n = callbackTimes.size
        // Finds the first entry that is due strictly later. An equal time is inserted after
        // existing entries, so same-time lambdas keep their post order. For example, with times
        // [100, 200], a new 200 goes in at index 2.
        while (i < n) {
            if (time < callbackTimes.get(i)) {
                index = i
                break
            }
            i++
        }
        if (index == -1) {
            index = n
        }
        callbacks.add(index, lambda)
        callbackTimes.add(index, time)
    }

    override fun cancel(lambda: () -> Unit) {
        if (Thread.currentThread() !== thread && !isDisposed) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }
        var i = 0
        // Removes every queued occurrence of the lambda, matched by equals. The count of 1000 caps
        // the loop.
        while (i < 1000) {
            val index = callbacks.indexOf(lambda)
            if (index == -1) {
                break
            } else {
                callbacks.removeAt(index)
                callbackTimes.removeAt(index)
            }
            i++
        }
        if (i == 1000) {
            Log.error("removeCallbacks(), seems like an infinite loop");
        }
    }

    fun runCallbacks() {
        if (Thread.currentThread() !== thread) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        while (true) {
            if (callbackTimes.size == 0) {
                break
            }
            val time = callbackTimes.get(0)
            // The list is sorted, so the first entry that isn't due yet ends the pass.
            if (time > System.currentTimeMillis()) {
                break
            }
            callbackTimes.removeAt(0)
            val callback = callbacks.removeAt(0)
            // Each entry is removed before it is invoked, so a callback that reposts itself adds a
            // fresh entry.
            callback.invoke()
        }
        eventLoop.dispatch(null)
    }
}

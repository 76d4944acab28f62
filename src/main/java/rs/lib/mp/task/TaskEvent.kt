/*
 * An event that carries a task's progress counts and error-handling state. Its completion hook
 * runs once dispatch is complete and no listener has an async response outstanding.
 */
package rs.lib.mp.task

import app.services.CrashlyticsFacade
import rs.lib.mp.event.Event
import core.HostTask

open class TaskEvent(type: String) : Event(type) {

    override var target: Any? = null
        get() {
          // Falls back to the base event's target when none is set here.
          return field ?: super.target
        }

    open val task: Task2
        get() = target as Task2

    var units = 0
    var totalUnits = 0
    var pendingAsyncCount = 0
    var completion: HostTask? = null
    var errorRetryCallback: ErrorRetryCallback? = null
    var isFinishHandled = false
        private set

    /**
     * Example: one listener raises pendingAsyncCount to 1, so completion is skipped here; a later
     * onAsyncResponse() brings the count to 0 and runs it.
     */
    override fun doDispatchComplete() {
        completion ?: return
        if (pendingAsyncCount == 0) {
            completion!!.run()
        }
    }

    fun onAsyncResponse() {
        pendingAsyncCount--
        if (pendingAsyncCount < 0) {
            CrashlyticsFacade.recordException(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncCount"))
        }
        if (myIsDispatched && pendingAsyncCount == 0) {
            completion?.run()
        }
    }

    fun markFinishHandled() {
        isFinishHandled = true
    }

    interface ErrorRetryCallback {
        fun onRetry(isRetry: Boolean, restart: Boolean)
    }

    companion object {
        val startEventType = "start"
        val progressEventType = "progress"
        val errorEventType = "error"
        val finishEventType = "finish"
        val labelChangeEventType = "labelChange"
    }
}

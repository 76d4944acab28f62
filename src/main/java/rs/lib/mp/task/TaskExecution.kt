/*
 * Launches a listener's onRun as a coroutine in the given scope and, when it returns, calls
 * onFinish on the thread controller unless cancel was called. The cancelled flag is checked before
 * posting and again inside the posted block, so a cancel that lands between the two still stops
 * onFinish.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import core.Platform
import rs.lib.mp.thread.ThreadController

class TaskExecution(private val scope: CoroutineScope, val runnable: ExecutionListener) {
    var threadController: ThreadController = Platform.defaultThreadController()
    private var cancelled = false
    lateinit var job: Job

    fun cancel() {
        cancelled = true
        threadController.checkThread()
        // A cancel before launch finds no job and only sets the flag.
        if (::job.isInitialized) {
            job.cancel()
        }
    }

    fun finishRunnable() {
        if (!cancelled) {
            threadController.post { if (!cancelled) invokeRunnable(this@TaskExecution) }
        }
    }

    private fun invokeRunnable(execution: TaskExecution) {
        execution.runnable.onFinish()
    }

    fun launch() {
        job = scope.launch {
            runnable.onRun()
            finishRunnable()
        }
    }
}

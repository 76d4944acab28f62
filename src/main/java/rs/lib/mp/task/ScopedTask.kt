/*
 * Runs a subclass's doRun in a coroutine scope through a TaskExecution and turns the end of that
 * run into the task's finish. The execution's onFinish applies an error stored during the run, or,
 * when isAutoFinish is set, calls done once. Both done and the auto-finish go through
 * threadController.post. A retry clears the stored error and the done flag and launches a new
 * execution.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

abstract class ScopedTask(val scope: CoroutineScope): Task2() {
    lateinit var execution: TaskExecution
    var isAutoFinish = true
    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    /**
     * Set when the current run reaches onFinish; from then on errorFinish finishes at once instead
     * of storing the error.
     */
    private var isRunFinished = false

    override fun doCancel() {
        threadController.checkThread()
        execution.cancel()
    }

    override fun doRetry(force: Boolean) {
        pendingError = null
        wasDoneCalled = false
        startExecution()
    }


    override fun doStart() {
        startExecution()
    }

    private fun startExecution() {
        threadController.checkThread()
        isRunFinished = false
        execution = TaskExecution(scope, object : ExecutionListener() {
                override fun onFinish() {
                    isRunFinished = true
                    // A cancelled task ignores the end of the run, so neither a stored error nor
                    // auto-finish is applied.
                    if (isCancelled) return
                    val error = pendingError
                    if (error != null) {
                        super@ScopedTask.errorFinish(error)
                        return
                    }
                    if (!isAutoFinish) return
                    // Posting again lets a done already posted by doRun run first and set
                    // wasDoneCalled, so done is not called twice.
                    threadController.post {
                        if (!wasDoneCalled) {
                            wasDoneCalled = true
                            done()
                        }
                    }
                }

                override fun onRun() {
                    invokeRun()
                }
            })
        execution.threadController = threadController
        execution.launch()
    }

    private fun invokeRun() {
        doRun()
    }

    open fun doRun() {}

    override fun done() {
        threadController.post {
            wasDoneCalled = true
            super@ScopedTask.done()
        }
    }

    override fun errorFinish(e: RsError) {
        // While the run is going the error is only stored; onFinish applies it once the run
        // ends.
        if (isFinished || isRunFinished) {
            super.errorFinish(e)
            return
        }
        pendingError = e
    }
}

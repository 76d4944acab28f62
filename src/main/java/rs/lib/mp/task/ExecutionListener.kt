package rs.lib.mp.task

/**
 * The work a [TaskExecution] runs in its coroutine, and what follows on the task's thread.
 */
abstract class ExecutionListener {
    /**
     * Runs inside the coroutine.
     */
    abstract fun onRun()

    /**
     * Runs on the task's thread after [onRun] returned, unless the execution was cancelled.
     */
    abstract fun onFinish()
}

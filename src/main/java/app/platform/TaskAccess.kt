package app.platform

import core.HostTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Access that is ready when the given task has finished.
 */
class TaskAccess(private val task: Task) {
    val isReady: Boolean
        get() = task.isFinished

    /**
     * The task still running, or null when it has finished.
     */
    fun currentTask(): Task? = if (task.isFinished) null else task

    fun whenReady(hostTask: HostTask) {
        if (isReady) {
            hostTask.run()
            return
        }
        task.onFinishSignal.add { _: TaskEvent -> hostTask.run() }
    }
}

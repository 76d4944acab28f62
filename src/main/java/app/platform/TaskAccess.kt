package app.platform

import core.HostTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Access that is ready when the given task has finished or holds nothing to wait for (the
 * model's access once it has loaded); waiting for it starts the task, after the children already
 * handed to it.
 */
class TaskAccess(private val task: Task2) {
    val isReady: Boolean
        get() = task.isFinished || task.children.isEmpty()

    /**
     * The task still running, or null when it has finished.
     */
    fun currentTask(): Task2? = if (task.isFinished) null else task

    fun whenReady(hostTask: HostTask) {
        if (isReady) {
            hostTask.run()
            return
        }
        task.onFinishSignal.add { _: TaskEvent -> hostTask.run() }
        task.threadController.post { if (!task.isStarted) task.start() }
    }
}

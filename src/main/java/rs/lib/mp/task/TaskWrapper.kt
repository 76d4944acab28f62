package rs.lib.mp.task

/**
 * A composite of one task, so that a parent can wait for a task that is held elsewhere too; as a
 * watcher it waits for the task without starting it.
 */
class TaskWrapper(val task: Task2) : Task3() {
    override fun doInit() {
        add(task)
    }
}

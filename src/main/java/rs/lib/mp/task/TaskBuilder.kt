package rs.lib.mp.task

/**
 * Creates a task when it is needed, on the thread that will run it.
 */
interface TaskBuilder {
    fun build(): Task2?
}

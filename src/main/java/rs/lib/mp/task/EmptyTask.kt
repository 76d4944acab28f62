/*
 * A task that does no work of its own when started.
 */
package rs.lib.mp.task

class EmptyTask(options: TaskOptions? = null): Task2() {
    override fun doStart() {
    }

    interface TaskOptions {}
}

/*
 * A task event of type "newTask" that carries the task it announces.
 */
package rs.lib.mp.task

class NewTaskEvent(override val task: Task2) : TaskEvent(NAME) {
    companion object {
        private const val NAME = "newTask"
    }
}

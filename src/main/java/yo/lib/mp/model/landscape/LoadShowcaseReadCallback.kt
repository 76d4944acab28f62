/*
 * Forwards a task-framework finish event to LoadShowcaseTask.read, which starts that task's read
 * step.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class LoadShowcaseReadCallback(private val task: LoadShowcaseTask) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        task.read()
    }
}

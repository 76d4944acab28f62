/*
 * Keeps at most limit children; extra tasks wait in a queue, and each doChildFinish call adds the
 * oldest waiting task.
 */
package rs.lib.mp.task

class ThrottledTask(
	/**
	 * A max tasks alive.
	 */
	private var limit: Int
) : Task3() {
	private val pending = ArrayList<Task2>()

	fun addTask(child: Task2) {
		threadController.checkThread()
		if (children.size < limit) {
			add(child, false)
		} else {
			pending.add(child)
		}
	}

	override fun doChildFinish(childTask: Task2) {
		if (pending.isEmpty()) return
		val next = pending.removeAt(0)
		add(next, false)
	}
}

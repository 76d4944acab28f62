/*
 * Runs the given callback synchronously inside start() and then finishes the task as a success.
 */
package rs.lib.mp.task

class CallbackTask(private val callback: () -> Unit) : Task2() {

	override fun doStart() {
		callback()
		done()
	}
}

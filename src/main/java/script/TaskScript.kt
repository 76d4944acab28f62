package script

/**
 * Runs [task] when started, and finishes.
 */
class TaskScript(private val task: Runnable) : Script() {
    override fun onStart() {
        task.run()
        finish()
    }
}

package startup

import app.host.startup.HostLoadTask
import app.host3.Host
import rs.lib.mp.task.TaskEvent

/**
 * Starts the host load of the main process once the application is attached; [Host] runs the
 * tasks that wait for the model when it finishes.
 */
object HostStartup {
    private var loadTask: HostLoadTask? = null

    fun start() {
        check(loadTask == null) { "HostStartup already started" }
        val task = HostLoadTask()
        task.onFinishCallbackFun = ::onLoadFinish
        loadTask = task
        task.start()
    }

    private fun onLoadFinish(e: TaskEvent) {
        if (e.task.isSuccess) {
            Host.onLoadFinished()
        }
    }
}

package startup

import android.content.Context
import app.host.startup.HostLoadTask
import app.host3.Host
import rs.lib.mp.task.TaskEvent

/**
 * Starts the host load of the main process once the application is attached; [Host] runs the
 * tasks that wait for the model when it finishes.
 */
object HostStartup {
    private var loadTask: HostLoadTask? = null

    private var context: Context? = null

    /**
     * Starts the load for the attached application. A load started for an earlier application
     * object (a new process in the app's terms, see [Host.attachApplication]) is left behind.
     */
    fun start() {
        val context = Host.context
        check(this.context !== context) { "HostStartup already started" }
        if (loadTask != null) {
            HostLoadTask.forgetLoad()
        }
        this.context = context
        // The placed widgets are restored first of the tasks that wait for the load, so a widget's
        // tap or update that started the process finds its widget.
        Host.runWhenReady { Host.widgetHelper.start() }
        val task = HostLoadTask()
        task.onFinishCallbackFun = ::onLoadFinish
        loadTask = task
        task.start()
        Host.ongoingNotificationService?.onHostStart2()
    }

    private fun onLoadFinish(e: TaskEvent) {
        if (e.task.isSuccess) {
            Host.onLoadFinished()
        }
    }
}

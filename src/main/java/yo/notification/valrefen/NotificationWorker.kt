/*
 * Waits for the host model to load, optionally shows a debug toast, then runs the ValreFen check
 * on the controller and completes the work with success. The completer is captured in the
 * model-loaded task and read by finishWork, so finishWork must only run after that assignment. No
 * other result is ever set.
 */
package yo.notification.valrefen

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.log.Logger
import com.google.common.util.concurrent.ListenableFuture
import core.DebugFlags
import core.HostTask
import yo.host.worker.WorkerDispatchers
import app.host3.Host

/**
 * Run the notification work and call all necessary completion tasks.
 */
class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    private lateinit var myCompleter: Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("valrefen.NotificationWorker", "startWork")
        // The future stays pending until loadModel runs the task; the check itself happens inside
        // that task.
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.shared.loadModel(object: HostTask {
                override fun run() {
                    this@NotificationWorker.myCompleter = completer
                    if (DebugFlags.showValreFenToast) {
                        Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                    }
                    finishWork()
                }
            })
        }
        future.addListener({}, WorkerDispatchers.executor)
        return future
    }


    private fun finishWork() {
        Host.shared.valreFenNotificationController.performValreFenCheck()
        // Success is reported after performValreFenCheck returns, whatever the check decided.
        myCompleter.set(Result.success())
    }
}

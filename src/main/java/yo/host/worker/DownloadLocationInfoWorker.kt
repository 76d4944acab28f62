/*
 * Runs a WorkManager job that downloads location info for one resolved id and reports the outcome
 * to WorkManager. enqueueDownload schedules it as unique work keyed by that id, with the id and a
 * client item in its input data. startWork stores the completer and waits for the host model
 * before startLocationLoad builds a forced LocationInfoLoadTask. When the task finishes,
 * onTaskFinished waits for the model's save watcher to become vacant, then sets the result. The
 * task field is shared with onStopped, which cancels a running load on the main thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import build.BuildFlags
import app.log.Logger
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.HostTask
import core.Log
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import app.host3.Host
import java.util.concurrent.TimeUnit

class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

    /**
     * Holds the running load so onStopped can cancel it; onStopped clears it.
     */
    private var task: Task2? = null
    /**
     * Assigned in startWork before the model loads and read only in onTaskFinished, so it is
     * always set by the time a result is reported.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        Logger.log("DownloadLocationInfoWorker.onStopped()")
        // Posting to the main thread means the running check, cancel and clearing happen there,
        // not on the thread WorkManager uses for onStopped.
        Platform.getMainThread().post {
            val task = this.task
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                this.task = null
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The returned future stays pending until onTaskFinished sets the completer, possibly long
        // after startWork returns.
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            Host.loadModel(HostTask { startLocationLoad() })
        }
    }

    fun startLocationLoad() {
        val inputData = params.inputData
        // Both keys are written by enqueueDownload; if either is missing, startLocationLoad throws
        // instead of starting a load.
        val resolvedId = inputData.getString("resolvedId") ?: error("Required value was null.")
        val clientItem = inputData.getString("clientItem") ?: error("clientItem missing")
        val request = LocationInfoRequest(resolvedId)
        request.isBackground = Host.applicationBackgroundMonitor.isInBackground
        request.isForceUpdate = true
        // The suffix marks worker-initiated requests, for example "map" becomes "map_w".
        request.clientItem = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        this.task = task
        task.name = task.name + ", from DownloadLocationInfoWorker"
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                Log.i("DownloadLocationInfoWorker.onFinish(), request=${task.request}")
                if (task.error != null) {
                    Log.i("error=${task.error}")
                }

                // The listener removes itself so each task reports its finish only once.
                task.onFinishSignal.remove(this)
                // A cancelled task leaves the completer untouched and skips onTaskFinished.
                if (task.isCancelled) {
                    return
                }

                onTaskFinished(task)
            }
        })

        Logger.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=${task.request}")
        task.start()
    }

    private fun onTaskFinished(task: Task2) {
        Logger.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Completion is deferred until the save watcher is vacant, so WorkManager sees the job
        // finish only after pending model saves.
        YoModel.saveWatcher.whenVacant {
            Logger.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            // Cancellation is checked before the error, so a cancelled task with an error still
            // completes as cancelled; any other error becomes a non-retried failure.
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }

            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }

            Logger.log("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }

    }

    companion object {
        fun enqueueDownload(resolvedId: String, clientItem: String) {
            Logger.log("download(), resolvedId=$resolvedId")

            val workManager = WorkManager.getInstance(Host.getContext())
            val inputData = Data.Builder().putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5000,
                    TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build()

            // When the build flag is off, no request is enqueued at all.
            if (BuildFlags.enabled) {
                // KEEP leaves existing work for the same resolvedId in place, so a repeated call
                // while one is pending or running is dropped.
                workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
            }
        }

    }
}

/*
 * Runs the random landscape selection as WorkManager work and turns its outcome into a work
 * result. A cancelled task cancels the future, an error asks for a retry, and success enqueues the
 * image file downloads and then reports success. When WorkManager stops the work, the running task
 * is cancelled. The companion builds the request: it needs a connected network and retries with a
 * linear one-hour backoff.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import build.BuildFlags
import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import java.util.concurrent.TimeUnit
import app.services.CrashlyticsFacade
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.file.FileSource
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Holds the running task so that onStopped and onManifestLoadDone can reach it; it is set
     * inside startWork.
     */
    private var compositeTask: DownloadRandomLandscapeManifestTask? = null

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            Log.i("random-landscape DownloadRandomLandscapeWorker.startWork()")
            val task = DownloadRandomLandscapeManifestTask()
            compositeTask = task
            task.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val compositeTask = this@DownloadRandomLandscapeWorker.compositeTask!!
                    if (!compositeTask.isSuccess) {
                        val error = compositeTask.error
                        val isCancelled = compositeTask.isCancelled
                        Log.i("random-landscape error=" + error + ", cancelled=" + isCancelled)
                    }
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                    } else if (compositeTask.error != null) {
                        // The retry uses the request's backoff: one hour by default, or ten
                        // seconds when the controller scheduled it in debug.
                        completer.set(Result.retry())
                    } else {
                        // The download requests are enqueued before the future completes with
                        // success.
                        onManifestLoadDone()
                        completer.set(Result.success())
                    }
                }
            }
            try {
                task.start()
            } catch (e: Exception) {
                CrashlyticsFacade.recordException(e)
                completer.set(Result.failure())
            }

            "Random landscape download"
        }
    }

    override fun onStopped() {
        // The cancel is posted to the work scheduler instead of running on the thread that calls
        // onStopped.
        Platform.getWorkScheduler().post {
            val task = compositeTask
            if (task != null && task.isRunning) {
                task.cancel()
            }
        }
    }

    private fun createFileDownloadRequest(pair: FileSource): OneTimeWorkRequest {
        val b = FileDownloadWorker.createRequestBuilder(pair.url, pair.dir.getPath())
        b.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        if (DebugFlags.isDebug) {
            // The second call replaces the one-hour backoff set just above.
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        return b.build()
    }

    internal fun onManifestLoadDone() {
        val task = compositeTask!!
        val landscapeShortId = checkNotNull(task.landscapeShortId)
        val list = ArrayList<OneTimeWorkRequest>()
        for (pair in task.downloadPairs) {
            list.add(createFileDownloadRequest(pair))
        }
        val context = AppHolder.instance.context
        // All requests are passed to beginWith at once, so they start together rather than one
        // after another; nothing is enqueued if the flag is off or the list is empty, but the log
        // still reports the size.
        if (BuildFlags.enabled && list.isNotEmpty()) WorkManager.getInstance(context).beginWith(list).enqueue()
        Log.i("enqueue landscape file downloads, landscapeId=" + landscapeShortId
                + ", requests.size=" + list.size)
    }

    companion object {
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val data = Data.Builder().build()
            // Without a connected network, WorkManager holds the work back.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val b = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            b.setConstraints(constraints)
                    .setInputData(data)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return b
        }
    }
}

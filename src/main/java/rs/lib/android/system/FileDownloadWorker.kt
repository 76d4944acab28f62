/*
 * Runs one FileDownloadTask under WorkManager. createRequestBuilder packs the url and folder into
 * the input data, and startWork reads them back and starts the task on the main thread. The task's
 * finish callback then completes the future that WorkManager waits on. onStopped posts its cancel
 * to that same thread.
 */
package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.download.FileDownloadTask
import com.google.common.util.concurrent.ListenableFuture
import core.Platform

/**
 * Downloads the file at the input url into the input folder; a failed download is retried by
 * WorkManager.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Written and read only inside main-thread posts, so the start and the stop see it in the
     * order their posts run.
     */
    private var task: FileDownloadTask? = null

    override fun startWork(): ListenableFuture<Result> {
        // Input not built by createRequestBuilder lacks these keys, and checkNotNull throws
        // IllegalStateException here.
        val url = checkNotNull(inputData.getString(KEY_URL))
        val dir = checkNotNull(inputData.getString(KEY_DIR))
        // The string the block returns is only the future's debug label.
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            Platform.mainThreadController().post {
                val task = FileDownloadTask(url, dir)
                this.task = task
                task.onFinishCallbackFun = {
                    when {
                        // A cancel from onStopped ends the future as cancelled, not as a retry.
                        task.isCancelled -> completer.setCancelled()
                        // Any task error makes WorkManager run the worker again later.
                        task.error != null -> completer.set(Result.retry())
                        else -> completer.set(Result.success())
                    }
                }
                task.start()
            }
            "File download $url"
        }
    }

    override fun onStopped() {
        Platform.mainThreadController().post {
            // Does nothing when the stop runs before the posted start has created the task.
            val task = task ?: return@post
            if (task.isRunning) task.cancel()
        }
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_DIR = "dir"

        @JvmStatic
        fun createRequestBuilder(url: String, dir: String): OneTimeWorkRequest.Builder {
            val data = Data.Builder().putString(KEY_URL, url).putString(KEY_DIR, dir).build()
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java).setInputData(data)
        }
    }
}

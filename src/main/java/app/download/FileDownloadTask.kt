/*
 * Downloads a URL to a file in destinationPath, named after the URL's last path segment. doStart
 * and doRetry each create a fresh main-thread coroutine scope and launch one download job in it;
 * file work and the HTTP call run on Dispatchers.IO, and progress is posted back on the main
 * thread. Any exception thrown in the job reaches DownloadErrorHandler, which turns it into an
 * RsError and calls errorFinish. The body streams into a temporary file that is renamed to the
 * final name only on completion. doFinish cancels the scope, which cancels the job.
 */
package app.download

import android.net.Uri
import core.DebugFlags
import core.Log
import i18n.Localizer
import app.services.AnalyticsFacade
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.TaskEvent

class FileDownloadTask(url: String, destinationPath: String) : DownloadTask(url, destinationPath) {
    private var request: Request? = null
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    /**
     * Cancelling the scope also cancels its running job; both references are cleared so a later
     * doRetry starts from a new scope.
     */
    private fun cancelScope() {
        if (scope == null) return
        scope?.cancel()
        job = null
        scope = null
    }

    private inner class DownloadErrorHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val uri = url
            Log.info("HttpDownload", "onDownloadError(), error=$exception, uri=$uri")
            var code = "loadError"
            var message: String = Localizer.localize("Network error")
            // The error code depends only on connectivity at failure time: offline gives
            // noConnection, otherwise loadError, whatever the exception was.
            if (!NetworkMonitor.isConnected()) {
                code = "noConnection"
                message = Localizer.localize("No connection")
            }
            val e = RsError(code, message)
            e.details = "url=$uri"
            errorFinish(e)
        }
    }

    private fun startDownload(manual: Boolean) {
        // When EnableFlag reports enabled, the task fails at once with internetAccessLocked and no
        // request is made.
        if (EnableFlag.isEnabled()) {
            val e = RsError("internetAccessLocked", Localizer.localize("Update error"))
            e.details = "InternetLock activated"
            errorFinish(e)
            return
        }
        val exceptionHandler = DownloadErrorHandler()
        // scope is set by doStart or doRetry before this call; if it is null, nothing is launched
        // and job stays null.
        job = scope?.launch(exceptionHandler) {

            val (outputFile: File, outputFileTemp: File) = withContext(Dispatchers.IO) {
                // Create directory and filenames if needed
                val outputPath = File(this@FileDownloadTask.destinationPath)
                outputPath.mkdirs()
                // A URL without a path segment throws here and reaches the handler like any other
                // failure; for .../maps/a.zip the file is a.zip.
                val filename = checkNotNull(Uri.parse(url).lastPathSegment)
                val outputFile = File(outputPath, filename)
                // Data is written to a ".download" file of this task's own and renamed only when
                // complete, so a partial download never appears under the final name.
                val outputFileTemp = File(outputPath, outputFile.name + "." + System.identityHashCode(this@FileDownloadTask) + ".download")

                // Remove existing
                if (outputFileTemp.exists()) {
                    outputFileTemp.delete()
                }
                Pair(outputFile, outputFileTemp)
            }

            val analyticsParams = hashMapOf("name" to outputFile.name)
            AnalyticsFacade.delegate.logEvent("download_file", analyticsParams)
            Log.info("HttpDownload", "download_file, path=${outputFile.path}")
            DownloadTracker.recordDownload(url, constructionStack, name, manual)

            val builder = Request.Builder().url(url)
                .addHeader("Cache-Control", "no-cache")
            // Manual downloads are tagged with a "manual: true" request header.
            if (manual) {
                builder.addHeader("manual", "true")
            }
            val request = builder.build()
            this@FileDownloadTask.request = request

            val uri = url

            withContext(Dispatchers.IO) {
                Log.info("HttpDownload", "performing request $uri")
                val response = HttpClientHolder.client.newCall(request).execute()
                Log.info("HttpDownload", "performing response=${response} $uri")
                // A non-2xx status becomes an IOException, so the handler reports it.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code " + response.code)
                }

                // Without a body nothing is written; the temp file then does not exist, so the
                // rename below fails and the task ends with an error.
                val responseBody = response.body ?: return@withContext
                val contentLength = responseBody.contentLength()
                val source = responseBody.source()
                val sink = outputFileTemp.sink().buffer()
                try {
                    val sinkBuffer = sink.buffer
                    val bufferSize = 8 * 1024L
                    var totalBytesRead = 0L
                    var size = 0L
                    // Each read moves up to 8 KiB into the sink's buffer; emitCompleteSegments
                    // writes full segments to the file, and flush writes the remainder after the
                    // loop.
                    while (source.read(sinkBuffer, bufferSize).also { size = it } != -1L) {
                        sink.emitCompleteSegments()

                        totalBytesRead += size

                        // Percent is clamped at 100; for example 4096 of 8192 bytes gives 50. No
                        // progress is reported when contentLength is unknown (-1) or 0.
                        if (contentLength <= 0) continue
                        val progressInt = ((100 * totalBytesRead) / contentLength).toInt().coerceAtMost(100)
                        // Progress is reported on the main thread, once per read, as a value from
                        // 0 to 100.
                        withContext(Dispatchers.Main) {
                            if (DebugFlags.verbose) {
                                Log.info("HttpDownload", "downloadProgress: $progressInt of 100 for $uri")
                            }

                            progress(progressInt, 100)
                        }
                    }
                    sink.flush()
                } finally {
                    source.close()
                    sink.close()
                }
            }

            Log.info("HttpDownload", "onDownloadComplete(), uri=$uri")

            // A cancelled task skips the rename and neither finishes nor fails here.
            if (isCancelled) return@launch

            val success = outputFileTemp.renameTo(outputFile)
            val path = outputFile.absolutePath
            // resultFile is set before the rename result is checked, so it names the final path
            // even when the rename failed.
            resultFile = LocalFile(path)
            if (success) {
                reportSuccess()
            } else {
                Log.info("HttpDownload", "downloadFile: ERROR renaming ${outputFileTemp.absolutePath} to ${outputFile.absolutePath}")
                errorFinish(RsError("error", Localizer.localize("Error"), "Error saving download file"))
            }
        }
    }

    /**
     * Requires resultFile to be set; only the launch block sets it before calling this.
     */
    private fun reportSuccess() {
        val file = checkNotNull(resultFile)
        Log.info("HttpDownload", "Download success, file path=${file.getPath()}, exists=${file.exists()}")
        done()
    }

    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    /**
     * Clears the previous error and cancels any job from the earlier attempt before launching a
     * new one in a new scope.
     */
    override fun doRetry(manual: Boolean) {
        error = null
        cancelScope()
        var scope = CoroutineScope(Dispatchers.Main)
        this.scope = scope
        startDownload(manual)
    }

    override fun doStart() {
        var scope = CoroutineScope(Dispatchers.Main)
        this.scope = scope
        startDownload(manual)
    }

    companion object
}

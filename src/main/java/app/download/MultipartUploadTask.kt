/*
 * Uploads a multipart form over OkHttp and reads the server's reply, reporting both phases as one
 * progress value. load() builds the form from files, sends it asynchronously, and the OkHttp
 * callbacks hand each outcome to the main thread, where errorFinish or loadTask.done() ends the
 * task. Upload progress comes from a PhotoUploadCallback attached to each file part. Download
 * progress comes from a MaskProgressListener, which the network interceptor attaches to each
 * response body. Both feed reportProgress, which maps them onto the two halves of loadTask's
 * 0..100 range. doStart and doRetry both call load, and doCancel cancels the call stored by the
 * latest load.
 */
package app.download

import i18n.Localizer
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.EmptyTask
import java.io.IOException

class MultipartUploadTask(url: String): UploadTask(url) {
    private val client: OkHttpClient

    /**
     * Number of progress phases: the upload is phase 0 and the response download is phase 1, so
     * reportProgress works over 200 units.
     */
    private val stepCount = 2

    /**
     * Upload listener for one file part; ref is a holder shared by onStart and onFinish so the
     * start time is still there when the finish callback runs.
     */
    class PhotoUploadCallback(
        private val filePart: UploadTask.FilePart,
        private val ref: Ref.LongRef,
        private val task: MultipartUploadTask
        ): ProgressListener {
        override fun onFinish() {
            Log.i("photo upload finished")
            // Stores the time elapsed between onStart and onFinish, in Platform.now() units, into
            // the task's totalLength.
            task.totalLength = Platform.now() - ref.element
        }

        override fun onStart() {
            Log.i("photo upload started: " + filePart.data.size + " bytes ")
            ref.element = Platform.now()
        }

        override fun onProgress(bytesWritten: Long, contentLength: Long) {
            // Percent of this part sent so far, e.g. 300 of 1200 bytes gives 25.
            val progress = (bytesWritten.toFloat() / contentLength * 100).toInt()
            Log.i("onProgress(), uploading photo: $progress%")
            task.onPhotoProgress(progress)
        }
    }

    /**
     * Adapter that lets the response body report download percentages as a plain (Int) -> Unit
     * function, routed into the mask phase.
     */
    private class MaskProgressListener(private val task: MultipartUploadTask): (Int) -> Unit {
        fun onProgress(progress: Int) {
            task.onMaskProgress(progress)
        }

        override fun invoke(value: Int) {
            onProgress(value)
        }

    }

    private val loadTask = EmptyTask()
    private var call: Call? = null

    init {
        val builder = OkHttpUtil.createClientBuilder()
        // As a network interceptor it wraps the body of each response that comes from the network;
        // checkNotNull fails the call if OkHttp supplies no body.
        builder.addNetworkInterceptor(object: Interceptor{
            override fun intercept(chain: Interceptor.Chain): Response {
                val response = chain.proceed(chain.request())
                return response.newBuilder()
                    .body(TaskResponseBody(null, checkNotNull(response.body), MaskProgressListener(this@MultipartUploadTask)))
                    .build()
            }

        })
        client = builder.build()
    }

    override fun doInit() {
        super.doInit()
        add(loadTask)
    }

    override fun doRetry(isReload: Boolean) {
        Log.i("AndroidMultipartFormUploadTask.doRetry(), url=${url}")
        load(isReload)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }

    override fun doCancel() {
        Platform.assertUi()
        call?.cancel()
    }

    private fun onMaskProgress(progress: Int) {
        Log.i("onProgress(), downloading mask: $progress%")
        reportProgress(progress, 1)
    }

    // Each step contributes 100 units; the overall progress is scaled to 0..100.
    private fun reportProgress(step: Int, part: Int) {
        val total = stepCount * 100
        // Example: mask progress 40 gives 40 + 100 = 140 of 200, i.e. 70%; photo progress 50 gives
        // 50 of 200, i.e. 25%.
        reportProgress2(step + part * 100, total)
    }

    private fun onPhotoProgress(progress: Int) {
        reportProgress(progress, 0)
    }

    private fun reportProgress2(elapsed: Int, total: Int) {
        // coerceAtMost keeps the result at or below 100 even if a phase reports more than 100
        // percent.
        val progress = elapsed.coerceAtMost(total) / total.toFloat() * 100
        // Progress arrives on OkHttp's I/O threads, so the update is posted and loadTask is only
        // touched from the main thread.
        Platform.mainThreadController().post {
            loadTask.progress(progress.toInt(), 100)
        }
    }


    private fun load(isReload: Boolean) {
        // Must run on the UI thread; it is reached from doStart and doRetry.
        Platform.assertUi()
        DownloadTracker.recordDownload(url, error, mimeType, isReload)
        // When EnableFlag reports enabled, the task ends with an internetAccessLocked error before
        // any request is built.
        if (EnableFlag.isEnabled()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.details = "InternetAccessLocked"
            this.errorFinish(error)
            return
        }

        val requestBody: MultipartBody
        val request: Request
        try {
            val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
            // String values become plain form fields and FilePart values become file parts; any
            // other value type throws from error().
            for ((key, value) in files) {
                when (value) {
                    is String -> {
                        builder.addFormDataPart(key, value)
                    }

                    is UploadTask.FilePart -> {
                        // Each file part gets its own start-time holder and listener, so timing
                        // and progress come from that part's ByteArrayRequestBody.
                        val ref = Ref.LongRef()
                        val filePart = value
                        val fileName = filePart.fileName
                        val data = filePart.data
                        val mimeType = checkNotNull(filePart.contentType.toMediaTypeOrNull())
                        val listener = PhotoUploadCallback(filePart, ref, this)
                        builder.addFormDataPart(
                            key,
                            fileName,
                            ByteArrayRequestBody(data, listener, mimeType)
                        )
                    }

                    else -> {
                        error("Unexpected value type: $value")
                    }
                }
            }
            requestBody = builder.build()
            request = Request.Builder()
                .url(url)
                .post(ProgressRequestBody(requestBody, null))
                .build()
        } catch (e: IllegalArgumentException) {
            // Reached when OkHttp rejects an argument, for example a malformed url passed to
            // Request.Builder.url; the url is recorded with the exception before the task fails.
            val reporter = CrashlyticsFacade
            reporter.setString("url", url)
            reporter.recordException(e)
            this.errorFinish(RsError("error", e.message))
            return
        }
        // Kept in the field so doCancel can cancel the request in flight.
        call = client.newCall(request)
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp invokes these callbacks on its own threads, so each outcome is posted to
                // the main thread.
                Platform.mainThreadController().post { handleError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use {
                    if (!response.isSuccessful) {
                        val error =
                            HttpError(response.code, Localizer.get("Error"), response.message)
                        Platform.mainThreadController().post { errorFinish(error) }
                        return
                    }
                    val headers = mutableMapOf<String, String>()
                    // If a header name repeats, the later value overwrites the earlier one in the
                    // map.
                    for ((name, value) in response.headers) {
                        headers[name] = value
                    }
                    responseHeaders = headers
                    try {
                        // The whole body is read into memory here, on the callback thread, before
                        // completion is posted.
                        this@MultipartUploadTask.data = response.body?.byteStream()?.readBytes()
                    } catch (e: IOException) {
                        Platform.mainThreadController().post { handleError(e) }
                        return
                    }
                    responseContentType = response.body?.contentType()?.toString()
                    Platform.mainThreadController().post {
                        loadTask.done()
                    }
                }
            }
        })
    }

    /**
     * Errors after cancellation are dropped; otherwise the connectivity check chooses between a
     * noConnection and a loadError result.
     */
    private fun handleError(e: IOException) {
        if (this.isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Localizer.get("No connection"), e.message))
            return
        }
        errorFinish(RsError("loadError", Localizer.get("Update error"), e.message))
    }

    companion object {
    }

}

/*
 * Sends text as the body of an HTTP POST with OkHttp and keeps the reply text. load() builds the
 * request from text, contentType and headers, then enqueues it. The outcome is posted to the main
 * thread, where handleBody completes loadTask, or handleError and errorFinish end the task with an
 * error. A network interceptor wraps each response body in a TaskResponseBody bound to loadTask,
 * so the download feeds that subtask. doStart and doRetry both go through load, and doCancel
 * cancels the stored call.
 */
package app.download

import i18n.Localizer
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.EmptyTask
import java.io.IOException

class PostTextTask(url: String, text: String): TextTask(url, text) {
    private val client: OkHttpClient

    private val loadTask = EmptyTask()
    private var call: Call? = null

    init {
        val builder = OkHttpUtil.createClientBuilder()
        builder.addNetworkInterceptor(object: Interceptor{
            override fun intercept(chain: Interceptor.Chain): Response {
                val response = chain.proceed(chain.request())
                return response.newBuilder()
                    .body(TaskResponseBody(loadTask, checkNotNull(response.body)))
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
        Log.i("AndroidPostTextTask.doRetry(), url=${url}")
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

    private fun load(isReload: Boolean) {
        Platform.assertUi()
        DownloadTracker.recordDownload(url, error, mimeType, isReload)
        // When EnableFlag reports enabled, the task ends with an internetAccessLocked error and
        // nothing is sent.
        if (EnableFlag.isEnabled()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.details = "InternetAccessLocked"
            this.errorFinish(error)
            return
        }
        // If contentType cannot be parsed, toMediaTypeOrNull yields null and the body is sent
        // without a media type.
        val body = text.toRequestBody(contentType.toMediaTypeOrNull())
        val request: Request
        try {
            request = Request.Builder()
                .url(url)
                .apply {
                    // addHeader throws IllegalArgumentException for names or values with
                    // characters OkHttp rejects, which the catch below turns into a task error.
                    for (key in headers.keys) {
                        addHeader(key, headers[key]!!)
                    }
                }
                .post(body)
                .build()
        } catch (e: IllegalArgumentException) {
            val reporter = CrashlyticsFacade
            reporter.setString("url", url)
            reporter.recordException(e)
            this.errorFinish(RsError("error", e.message))
            return
        }
        call = client.newCall(request)
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Platform.mainThreadController().post { handleError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        val error =
                            HttpError(response.code, Localizer.get("Update error"), response.message)
                        Platform.mainThreadController().post { errorFinish(error) }
                        return
                    }
                    // The body is read into a String on the callback thread; it is null only when
                    // the response has no body.
                    val text = response.body?.string()
                    Platform.mainThreadController().post { handleBody(text) }
                }
            }
        })
    }

    /**
     * Drops the result if the task was cancelled in the meantime; otherwise stores the reply text
     * in mediaType and completes loadTask.
     */
    private fun handleBody(text: String?) {
        if (this.isCancelled) return
        mediaType = text
        loadTask.done()
    }

    /**
     * Maps failures as the multipart upload does: noConnection when NetworkMonitor reports no
     * network, loadError otherwise.
     */
    private fun handleError(e: IOException) {
        if (this.isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Localizer.get("No connection"), e.message))
            return
        }
        errorFinish(RsError("loadError", Localizer.get("Update error"), e.message))
    }
}

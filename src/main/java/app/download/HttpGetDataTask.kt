/*
 * Downloads a URL with OkHttp as a task. load builds the request with the configured headers and
 * enqueues it, and the subclass's handleResponse consumes the body on the OkHttp callback thread.
 * Failures, HTTP errors and successful completion are posted back to the platform thread, where
 * errorFinish fails the task or the child completion task is marked done. A network interceptor
 * wraps every response body, so reading the body inside handleResponse posts byte counts to
 * completion as progress. Cancellation aborts the call and suppresses later failure and done
 * notifications.
 */
package app.download

import app.services.CrashlyticsFacade
import core.Log
import core.Platform
import i18n.Localizer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.EmptyTask
import java.io.IOException

abstract class HttpGetDataTask(url: String) : BinaryDownloadTask(url) {
    private val client: OkHttpClient
    private var call: Call? = null
    /**
     * A child task added in doInit. It receives read progress and is marked done after
     * handleResponse returns without throwing.
     */
    private val completion = EmptyTask()

    init {
        val builder = OkHttpUtil.createClientBuilder()

        // As a network interceptor, it wraps the body before handleResponse reads it. A response
        // with a null body makes checkNotNull throw IllegalStateException.
        builder.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse = chain.proceed(chain.request())

                checkNotNull(originalResponse.body).let {
                    return originalResponse.newBuilder().body(ResponseProgressBody(this@HttpGetDataTask, it)).build()
                }
            }
        })
        client = builder.build()
    }


    /**
     * Runs on the platform thread. A cancelled task ignores the failure because cancelling an
     * OkHttp call reports an IOException. Otherwise the connection state picks noConnection or
     * loadError.
     */
    private fun handleFailure(e: IOException) {
        if (isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Localizer.translate("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Localizer.translate("Update error"), e.message))
        }
    }

    private fun load(manual: Boolean) {
        // load must run on the platform thread, the same thread where doCancel later reads call.
        Platform.threadController().checkThread()
        DownloadTracker.recordDownload(url, callerStack, mimeType, manual)
        // When EnableFlag.isEnabled() is true, the task fails with internetAccessLocked before any
        // request is built.
        if (EnableFlag.isEnabled()) {
            errorFinish(RsError("internetAccessLocked", "Update error").also { it.details = "InternetAccessLocked" })
            return
        }
        val request: Request
        try {
            val requestBuilder = Request.Builder().url(url)

            // add headers
            headers.entries.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            request = requestBuilder.build()
        } catch (e: IllegalArgumentException) {
            CrashlyticsFacade.run {
                setString("url", url)
                recordException(e)
            }
            errorFinish(RsError("error", e.message))
            return
        }

        call = client.newCall(request)
        call?.enqueue(object : Callback {

            // OkHttp calls this on its own thread, so the handling is posted to the platform
            // thread.
            override fun onFailure(call: Call, e: IOException) {
            Platform.threadController().post { notifyFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status becomes an HttpError carrying the code. The response is closed
                // here because the use block below is skipped.
                if (!response.isSuccessful) {
                    val httpError = HttpError(response.code, Localizer.translate("Update error"), response.message)
                    Platform.threadController().post { notifyHttpError(httpError)  }
                    response.close()
                    return
                }

                // use closes the response once handleResponse returns, so the subclass must fully
                // consume the body inside handleResponse.
                response.use { r ->
                    val headers = LinkedHashMap<String, String>()
                    // Headers that repeat a name keep only their last value, because each put
                    // overwrites the earlier one.
                    r.headers.forEach { (s, s1) ->
                        headers.put(s,s1)
                    }
                    responseHeaders = headers
                    responseContentType = response.body?.contentType()?.toString()

                    // Runs on the OkHttp thread, not the platform thread. If it throws, notifyDone
                    // is never posted.
                    handleResponse(response)

                    Platform.threadController().post { notifyDone() }
                }
            }

            private fun notifyFailure(e: IOException) {
                this@HttpGetDataTask.handleFailure(e)
            }

            private fun notifyHttpError(httpError: HttpError) {
                this@HttpGetDataTask.errorFinish(httpError)
            }

            private fun notifyDone() {
                if (isCancelled) return
                completion.done()
            }
        })
    }

    override fun doCancel() {
        Platform.threadController().checkThread()
        call?.cancel()
    }

    override fun doInit() {
        super.doInit()
        add(completion)
    }

    /**
     * A retry repeats the whole request on the same client, which keeps the same progress
     * interceptor.
     */
    override fun doRetry(manual: Boolean) {
        Log.i("AndroidHttpGetDataTask.doRetry(), url=$url")
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }

    protected abstract fun handleResponse(response: Response)

    private class ResponseProgressBody(
        private val host: HttpGetDataTask,
        private val body: ResponseBody,
    ) : ResponseBody() {

        // Built once on the first source() call, so repeated calls share one counting source
        // instead of restarting the count.
        private val lazySource: BufferedSource by lazy {
            createSource()
        }

        private fun wrapSource(source: Source): Source = ProgressSource(source)

        private fun createSource(): BufferedSource = wrapSource(body.source()).buffer()

        private fun resolveSource(): BufferedSource = lazySource

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun contentLength(): Long {
            return body.contentLength()
        }

        override fun source(): BufferedSource = resolveSource()

        private inner class ProgressSource(
            source: Source,
        ) : ForwardingSource(source) {

            private var bytesRead: Int = 0

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesReadCurrent = super.read(sink, byteCount)

                // A return of -1 marks the end of the stream and is not added to the count.
                if (bytesReadCurrent != -1L) bytesRead += bytesReadCurrent.toInt()

                // OkHttp returns -1 when the length is unknown, so totalBytes can be -1.
                val totalBytes = body.contentLength().toInt()

                // A post happens on every read, including the final -1 read. reportProgress reads
                // bytesRead when it runs, so it can show a later count than at posting.
                Platform.threadController().post { reportProgress(totalBytes) }

                return bytesReadCurrent
            }

            private fun reportProgress(totalBytes: Int) {

                Log.i("main-progress $bytesRead/$totalBytes")

                host.completion.progress(bytesRead, totalBytes)
            }
        }
    }


}

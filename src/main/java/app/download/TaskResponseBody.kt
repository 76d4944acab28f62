/*
 * Wraps a response body so that each read through its single buffered source adds to a running
 * byte count. The count is posted to an optional task on the platform thread, and a percentage is
 * passed synchronously to an optional callback. Content type and length come unchanged from the
 * wrapped body.
 */
package app.download

import core.Log
import core.Platform
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.lib.mp.task.Task2

/**
 * This custom body reports read progress to [task], if there is one,
 * and the read percentage to [callback], if there is one.
 */
class TaskResponseBody(private val task: Task2?,
                       private val body: ResponseBody, private val callback: ((Int) -> Unit)? = null) : ResponseBody() {
    /**
     * Created once, so every source() call shares the same counter.
     */
    private val lazySource: BufferedSource by lazy {
        createSource()
    }

    private fun wrapSource(source: Source): Source = TaskProgressSource(source)

    private fun createSource(): BufferedSource = wrapSource(body.source()).buffer()

    private fun resolveSource(): BufferedSource = lazySource

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun contentLength(): Long {
        return body.contentLength()
    }

    override fun source(): BufferedSource = resolveSource()

    private inner class TaskProgressSource(
            source: Source,
    ) : ForwardingSource(source) {

        private var bytesRead: Int = 0

        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesReadCurrent = super.read(sink, byteCount)

            if (bytesReadCurrent != -1L) bytesRead += bytesReadCurrent.toInt()

            task?.let {
                Platform.threadController().post { reportProgress(it) }
            }

            // For example, 512 of 2048 bytes read gives 25. An unknown length of -1 makes the
            // value negative.
            val percent = (bytesRead.toFloat() / contentLength() * 100).toInt()
            // Invoked on the reading thread, not posted, so the callback must tolerate the OkHttp
            // thread.
            callback?.invoke(percent)

            return bytesReadCurrent
        }

        private fun reportProgress(task: Task2) {

            // bytesRead is read when the posted work runs, not when it was posted.
            Log.i("main-progress $bytesRead/${contentLength()}")

            task.progress(bytesRead, contentLength().toInt())
        }
    }
}

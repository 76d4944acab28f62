/*
 * Wraps another RequestBody so its bytes pass through a counting ForwardingSink, while the content
 * type and length come unchanged from the wrapped body.
 */
package app.download

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBody(
    private val delegate: RequestBody,
    listener: ProgressCallback?
) :
    RequestBody() {
    private var progressSink: ProgressSink? = null

    interface ProgressCallback

    /**
     * A fresh ProgressSink is made on each write, so a resent request counts from zero; the final
     * flush pushes bytes still held in the buffered wrapper to the real sink.
     */
    override fun writeTo(sink: BufferedSink) {
        progressSink = ProgressSink(sink)
        val buff = progressSink!!.buffer()
        delegate.writeTo(buff)
        buff.flush()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten = 0L
        /**
         * Flushes after every chunk, so bytes move on to the underlying sink as they are counted
         * rather than piling up in it.
         */
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            flush()
            bytesWritten += byteCount
        }
    }
}

/*
 * Streams an in-memory byte array as an OkHttp request body in 2048-byte chunks. The listener's
 * onStart runs before the first chunk, onProgress runs before each chunk is written, and onFinish
 * runs once the array is used up.
 */
package app.download

import java.io.ByteArrayInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ByteArrayRequestBody(private val data: ByteArray, private val callback: ProgressListener, private val mediaType: MediaType) : RequestBody() {

    @Throws(IOException::class)
    override fun contentLength(): Long {
        return data.size.toLong()
    }

    override fun contentType(): MediaType {
        return mediaType
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        var position: Long = 0
        val total = data.size.toLong()
        val buffer = ByteArray(2048)
        callback.onStart()
        val inputStream = ByteArrayInputStream(data)
        inputStream.use { inputStream ->
            while (true) {
                val plus = inputStream.read(buffer)
                if (plus == -1) break
                // Progress is reported before position advances, so 5000 bytes report 0, 2048 and
                // 4096, and the reported position never equals total.
                callback.onProgress(position, total)
                position += plus
                sink.write(buffer, 0, plus)
            }
        }
        callback.onFinish()
    }

    companion object
}

package utils

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    /**
     * Closes the stream, ignoring a failure to close.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Copies all bytes; the streams stay open.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
        output.flush()
    }
}

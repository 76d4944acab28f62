package bytestreams

import java.io.InputStream

object StreamReader {
    /**
     * Reads the stream to its end; the caller closes it.
     */
    fun readBytes(stream: InputStream): ByteArray = stream.readBytes()
}

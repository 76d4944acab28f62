package rs.lib.mp.file

import java.io.InputStream

object FileUtil {
    /**
     * True for a plain file system path, one without a uri scheme.
     */
    @JvmStatic
    fun isLocalPath(path: String): Boolean = path.startsWith("/")

    /**
     * Reads the stream to its end and closes it.
     */
    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.use { it.readBytes() }
}

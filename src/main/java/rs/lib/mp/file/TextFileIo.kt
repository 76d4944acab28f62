package rs.lib.mp.file

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Reads, copies and compares files.
 */
object TextFileIo {
    /**
     * Null when the file does not exist.
     */
    @JvmStatic
    fun readFile(file: File): String? {
        if (!file.exists()) return null
        return file.readText()
    }

    /**
     * Reads the stream to its end as UTF-8 without closing it.
     */
    @JvmStatic
    fun readStream(input: InputStream): String {
        return input.readBytes().toString(Charsets.UTF_8)
    }

    /**
     * False when the file could not be written.
     */
    @JvmStatic
    fun writeBytes(path: String, data: ByteArray): Boolean {
        return try {
            File(path).writeBytes(data)
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies all bytes and closes both streams.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.use { i ->
            output.use { o -> i.copyTo(o) }
        }
    }

    /**
     * True when every relative path exists under both dirs with the same size, so the copies in
     * dstDir are complete.
     */
    @JvmStatic
    fun checkFiles(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
        for (path in relativePaths) {
            val src = File(srcDir, path)
            val dst = File(dstDir, path)
            if (!src.exists() || !dst.exists() || src.length() != dst.length()) return false
        }
        return true
    }
}

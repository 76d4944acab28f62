package rs.lib.mp.file

import java.io.File

object TextFileReader {
    /**
     * The text of the file at [path]; null when there is no such file.
     */
    fun readText(path: String): String? = TextFileIo.readFile(File(path))
}

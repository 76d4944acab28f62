package files

import java.io.File

object FileUtils {
    /**
     * Deletes the directory with all it holds; false when something could not be deleted.
     */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
}

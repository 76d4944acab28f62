package rs.lib.mp.file

import rs.lib.mp.RsError

/**
 * Deletes the file at path on a background thread; a missing file is not an error.
 */
class DeleteFileTask(private val path: String) : TextFileTask() {
    override fun doRun() {
        val file = LocalFile(path)
        if (file.exists() && !file.delete()) {
            errorFinish(RsError("error", "Failed to delete file $path"))
        }
    }
}

package files

import core.Platform
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask

/**
 * Moves [paths] (relative to [srcDir], files or folders) into [dstDir] keeping their relative
 * paths: everything is copied first, and the sources are deleted only when every copy succeeded.
 */
class SafeMoveFilesTask(val srcDir: File, val dstDir: File, val paths: Array<String>) : ScopedTask(Platform.getTaskScope()) {
    /**
     * True once every path was copied.
     */
    var isCopySuccess = false
        private set

    override fun doRun() {
        isCopySuccess = paths.all { File(srcDir, it).copyRecursively(File(dstDir, it), overwrite = true) { _, _ -> OnErrorAction.TERMINATE } }
        if (!isCopySuccess) {
            errorFinish(RsError("copyError", "Failed to copy files"))
            return
        }
        val notDeleted = paths.filter { !File(srcDir, it).deleteRecursively() }
        if (notDeleted.isNotEmpty()) {
            errorFinish(RsError("deleteError", "Failed to delete " + notDeleted.joinToString()))
        }
    }
}

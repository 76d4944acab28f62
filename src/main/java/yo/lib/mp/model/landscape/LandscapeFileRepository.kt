package yo.lib.mp.model.landscape

import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task2
import java.io.File
import java.io.IOException

/**
 * The user's landscapes in folders of the app's storage; a landscape's id is its folder's
 * "file://" URL.
 */
class LandscapeFileRepository : LandscapeDiskRepository {
    override fun acquireNewId(): AcquireNewLandscapeIdTask = AcquireNewFileLandscapeIdTask()

    override fun saveFile(landscapeId: String, fileName: String, text: String): Task2 {
        return SaveTask(resolveFile(landscapeId, fileName), text.toByteArray(Charsets.UTF_8))
    }

    override fun saveFile(landscapeId: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        return SaveTask(resolveFile(landscapeId, fileName), data)
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        return DeleteTask(File(landscapeId.removePrefix("file://"))).apply { name = landscapeId }
    }

    private fun resolveFile(landscapeId: String, fileName: String): File {
        return File(landscapeId.removePrefix("file://"), fileName)
    }

    private class SaveTask(private val file: File, private val data: ByteArray) : ScopedTask(Platform.getBackgroundScope()) {
        override fun doRun() {
            // Creates the landscape folder on its first save, so a new id needs no folder made
            // beforehand.
            file.parentFile?.mkdirs()
            try {
                file.writeBytes(data)
            } catch (e: IOException) {
                errorFinish(RsError("saveError", "Failed to write ${file.path}", e.message))
            }
        }
    }

    private class DeleteTask(private val folder: File) : ScopedTask(Platform.getBackgroundScope()) {
        override fun doRun() {
            // Removes the folder with all its files; a folder that is already gone leaves nothing
            // to do.
            folder.deleteRecursively()
        }
    }
}

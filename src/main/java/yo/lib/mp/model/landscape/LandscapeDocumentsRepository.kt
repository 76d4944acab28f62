package yo.lib.mp.model.landscape

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.AppHolder
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.saf.AcquireNewSafLandscapeIdTask
import java.io.IOException

/**
 * The user's landscapes in the storage folder they picked: a new landscape is a folder in its "my"
 * subfolder, and its id is the folder's "content://" document uri. One made while the folder was
 * gone is kept in the app's files, as [LandscapeFileRepository] keeps it.
 */
class LandscapeDocumentsRepository : LandscapeDiskRepository {
    private val files = LandscapeFileRepository()

    override fun acquireNewId(): AcquireNewLandscapeIdTask = AcquireNewSafLandscapeIdTask()

    override fun saveFile(landscapeId: String, fileName: String, text: String): Task2 {
        // Text is stored as its UTF-8 bytes under a generic binary mime type, which only matters
        // when a document file is created.
        return saveFile(landscapeId, text.toByteArray(Charsets.UTF_8), fileName, "application/octet-stream")
    }

    override fun saveFile(landscapeId: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        if (!LandscapeInfo.isContentUrl(landscapeId)) return files.saveFile(landscapeId, data, fileName, mimeType)
        return SaveTask(landscapeId, fileName, mimeType, data)
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        if (!LandscapeInfo.isContentUrl(landscapeId)) return files.deleteLandscape(landscapeId)
        return DeleteTask(landscapeId).apply { name = landscapeId }
    }

    private class SaveTask(
        private val landscapeId: String,
        private val fileName: String,
        private val mimeType: String,
        private val data: ByteArray
    ) : ScopedTask(Platform.getBackgroundScope()) {
        override fun doRun() {
            val dir = checkNotNull(DocumentFile.fromTreeUri(AppHolder.context, Uri.parse(landscapeId)))
            // An existing file of that name is overwritten rather than a second one being created
            // beside it.
            val file = dir.findFile(fileName) ?: checkNotNull(dir.createFile(mimeType, fileName))
            try {
                // Mode "wt" truncates the file, so a shorter write leaves none of the old bytes
                // behind.
                checkNotNull(AppHolder.context.contentResolver.openOutputStream(file.uri, "wt")).use { it.write(data) }
            } catch (e: IOException) {
                errorFinish(RsError("saveError", "Failed to write ${file.uri}", e.message))
            }
        }
    }

    private class DeleteTask(private val landscapeId: String) : ScopedTask(Platform.getBackgroundScope()) {
        override fun doRun() {
            // A uri that yields no tree is skipped without reporting an error.
            DocumentFile.fromTreeUri(AppHolder.context, Uri.parse(landscapeId))?.delete()
        }
    }
}

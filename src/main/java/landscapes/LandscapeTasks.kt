package landscapes

import android.net.Uri
import core.AppHolder
import core.Log
import rs.lib.mp.file.fileUri
import rs.lib.mp.task.FunctionTask
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/**
 * The landscape import's background tasks.
 */
object LandscapeTasks {
    /**
     * Copies the landscape file at the uri to the imported landscapes: the landscape storage's
     * "imported" folder once it is set up, the app's folder of imported landscapes before that.
     * The result is the copy's uri, null when the file could not be read or written.
     */
    fun createImportTask(uriString: String): FunctionTask = ImportTask(uriString)

    /**
     * Takes the picked folder (a tree uri) as the landscape storage; the result, a
     * [RestoreResult], tells which kinds of landscapes it holds.
     */
    fun createRestoreTask(uriString: String): FunctionTask = RestoreTask(uriString)

    private class ImportTask(private val uriString: String) : FunctionTask() {
        private var result: String? = null

        override fun getResult(): Any? = result

        override fun doRun() {
            val uri = Uri.parse(uriString)
            var name = (uri.lastPathSegment ?: "landscape").substringAfterLast('/')
            if (!name.endsWith(".yla")) name += ".yla"
            val resolver = AppHolder.context.contentResolver
            try {
                val input = resolver.openInputStream(uri) ?: return
                input.use {
                    val storage = YoStorage.landscapeStorage
                    if (storage.isInitialized) {
                        val target = storage.findOrCreateDir(LandscapeStorage.StorageDirType.IMPORTED)
                            ?.createFile("application/yowindow", name) ?: return
                        val output = resolver.openOutputStream(target.uri) ?: return
                        try {
                            output.use { input.copyTo(it) }
                        } catch (e: Exception) {
                            target.delete()
                            throw e
                        }
                        result = target.uri.toString()
                    } else {
                        val dir = File(Disk.getStorageDirPath(Disk.STORAGE_IMPORTED_FILES))
                        dir.mkdirs()
                        val file = File(dir, name)
                        file.outputStream().use { input.copyTo(it) }
                        result = file.fileUri
                    }
                }
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    private class RestoreTask(private val uriString: String) : FunctionTask() {
        private var result = RestoreResult(false, false)

        override fun getResult(): Any? = result

        override fun doRun() {
            val storage = YoStorage.landscapeStorage
            storage.initializeWithUri(uriString)
            val author = storage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)?.listFiles()?.isNotEmpty() == true
            val recent = storage.findOrCreateDir(LandscapeStorage.StorageDirType.IMPORTED)?.listFiles()?.isNotEmpty() == true
            result = RestoreResult(author, recent)
        }
    }
}

/*
 * Copies landscapes from legacy disk folders into the document-based landscape storage and deletes
 * each source after a successful copy. It then points location landscape ids at the new copies.
 * doRun walks the source folders, copying folders that hold landscape.ywlj and files ending in
 * yla. It records each copy in movedLandscapes, keyed by the source's file URI. doFinish marks the
 * move done and, if anything moved, passes hasLandscape and getLandscapeUri to
 * LandscapeIdReplacer, so ids equal to a source URI become the target URI.
 */
package dratalia

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import landscape.storage.StorageHelper
import landscape.storage.StoragePermission
import rs.lib.mp.file.findChild
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.TextFileIo
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import storage.ZipFileResolver
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.LinkedHashMap

/**
 * Moves landscapes from the legacy disk directories to the landscape storage (SAF)
 * and then updates the landscape ids of the locations that referred to the moved landscapes.
 */
class MoveLandscapesToPermittedStorageTask() : ScopedTask(Platform.mainScope()) {

    companion object {
        @JvmStatic
        fun shouldMove() = isMigrationNeeded

        val isMigrationNeeded: Boolean
            get()  {
                if (YoStorage.landscapeStorage.isInitialized.not()) return false

                // && binds tighter than ||, so authored landscapes need a move even without the
                // storage permission or after the legacy move is flagged done. Nothing is needed
                // while the storage is not initialized.
                return StorageHelper.hasPermission(StoragePermission.STORAGE) && GeneralSettings.getAreLegacyLandscapesMovedToStorage().not() || hasAuthoredLandscapes
            }

        val hasAuthoredLandscapes: Boolean
            get()  {
                // True when the folder holds a subfolder with landscape.ywlj or any entry whose
                // name ends in yla; an unreadable folder counts as none.
                val list = LocalFile(Disk.getStorageDirPath(6)).listFiles()
                if (list != null) {
                    for (v in list) {
                        if (v.isDirectory() && v.findChild("landscape.ywlj") != null) {
                            return true
                        }
                        if (v.getName().endsWith("yla")) {
                            return true
                        }
                    }
                }
                return false
            }
    }

    /**
     * Keyed by MovedLandscape.sourceUri and kept in copy order.
     */
    val movedLandscapes = LinkedHashMap<String, MovedLandscape>()

    private val replacer = LandscapeIdReplacer()

    private fun hasLandscape(landscapeId: String): Boolean {
        return movedLandscapes.containsKey(landscapeId)
    }

    private fun getLandscapeUri(landscapeId: String): String {
        // Only called for ids that hasLandscape accepted, so the entry is present.
        return checkNotNull(movedLandscapes[landscapeId]).targetFile.uri.toString()
    }

    private val context: Context
        get() = AppHolder.instance.getContext()

    private fun moveFiles(sourceParent: File, target: DocumentFile) {
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "MoveLandscapesToPermittedStorageTask.moveFiles()...")
        // Folders with landscape.ywlj are copied whole, and continue keeps them from the file
        // check below. A source is deleted only when its copy reports success, so a failed copy
        // stays in place.
        val children = sourceParent.listFiles() ?: return
        for (child in children) {
            Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "sourceFile: ${child.absolutePath}")
            if (child.isDirectory) {
                if (child.findChild("landscape.ywlj") != null) {
                    val success = copyLandscapeDir(child, target)
                    if (success) {
                        child.deleteRecursively()
                    }
                    continue
                }
            }
            if (child.name.endsWith("yla")) {
                val success = copyLandscapeFile(child, target)
                if (success) {
                    child.delete()
                }
            }
        }
    }

    private fun copyLandscapeDir(sourceDir: File, target: DocumentFile): Boolean {
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun: copying ${sourceDir.absolutePath}")
        val targetDirName = if (ZipFileResolver.findFile(target, sourceDir.name) != null) {
            "moved_" + System.currentTimeMillis() //avoid name clash
        } else {
            sourceDir.name
        }
        // A failed folder creation throws instead of returning false, and the IOException handler
        // below does not catch it.
        val landscapeDir = checkNotNull(target.createDirectory(targetDirName))
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "landscapeDir: ${landscapeDir.uri}")
        try {
            var copied = false
            val children = sourceDir.listFiles() ?: return false
            for (sourceFile in children) {
                Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun: copying file ${sourceFile.absolutePath}")
                // Only .ywlj, photo.jpg and mask.png files are copied, each with its MIME type.
                // Anything else is left out and goes when the source folder is deleted.
                val targetType: String? = if(sourceFile.name.endsWith("ywlj")) {
                    "application/yowindow"
                } else if(sourceFile.name.endsWith("photo.jpg")) {
                    "image/jpeg"
                } else if(sourceFile.name.endsWith("mask.png")) {
                    "image/png"
                } else {
                    null
                };
                if(targetType == null) {
                    continue
                }
                // A failed file creation abandons the folder with false, so the source is kept.
                val targetDocument = landscapeDir.createFile(targetType, sourceFile.name) ?: return false
                val outputStream = context.contentResolver.openOutputStream(targetDocument.uri)
                checkNotNull(outputStream)
                TextFileIo.copy(FileInputStream(sourceFile), outputStream)
                Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun: copied file ${sourceFile.absolutePath}")
                copied = true
            }
            // The landscape is recorded only when at least one file was copied, yet true is still
            // returned otherwise.
            if (copied) {
                Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun: copied ${sourceDir.absolutePath}")
                val movedLandscape = MovedLandscape(sourceDir, landscapeDir)
                movedLandscapes[movedLandscape.sourceUri] = movedLandscape
            }
        } catch (e: IOException) {
            // Debug builds fail hard; otherwise the error is logged and false keeps the source.
            if (DebugFlags.debug) {
                throw Error(e)
            }
            Log.error(e)
            return false
        }
        return true
    }

    private fun copyLandscapeFile(sourceFile: File, target: DocumentFile): Boolean {
        var landscapeFileName = sourceFile.name
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun: copying ${sourceFile.absolutePath}")
        if (ZipFileResolver.findFile(target, landscapeFileName) != null) {
            landscapeFileName = System.currentTimeMillis().toString() + ".yla" //avoid name clash
        }
        val targetDocument = target.createFile("application/yowindow", landscapeFileName)
        checkNotNull(targetDocument)
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "targetDocument: ${targetDocument.uri}")
        try {
            val outputStream = context.contentResolver.openOutputStream(targetDocument.uri)
            checkNotNull(outputStream)
            TextFileIo.copy(FileInputStream(sourceFile), outputStream)
            val movedLandscape = MovedLandscape(sourceFile, targetDocument)
            movedLandscapes[movedLandscape.sourceUri] = movedLandscape
        } catch (e: IOException) {
            if (DebugFlags.debug) {
                throw Error(e)
            }
            Log.error(e)
            return false
        }
        return true
    }

    private fun moveFromDir(dirPath: String, type: LandscapeStorage.StorageDirType) {
        // With no target folder, nothing is moved from this source.
        val target = YoStorage.landscapeStorage.findOrCreateDir(type)
        if (target == null) return
        moveFiles(File(dirPath), target)
    }

    override fun doFinish(e: TaskEvent) {
        // Set on every finish, even when nothing moved, so legacy folders are not moved again.
        // Authored ones still are, through hasAuthoredLandscapes.
        GeneralSettings.setAreLegacyLandscapesMovedToStorage(true)

        if (movedLandscapes.isEmpty()) {
            return
        }
        
        // Ids equal to a source file URI become the target document URI, and storage listeners are
        // then told of the change.
        replacer.replaceLandscapeIds(::hasLandscape, ::getLandscapeUri)
        LandscapeStorageNotifier.dispatchMajorChange()
    }

    public override fun doRun() {
        Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "doRun")
        // Cleared so that only this run's copies reach doFinish.
        movedLandscapes.clear()

        if (hasAuthoredLandscapes) {
            Log.info("MelvaDex.MoveLandscapesToPermittedStorageTask", "moving authored landscapes from files to saf")
            // Authored landscapes and the first legacy folder share the MY target; the second
            // legacy folder goes to IMPORTED.
            moveFromDir(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }
        
        // Legacy folders are moved only until doFinish sets the flag.
        if (GeneralSettings.getAreLegacyLandscapesMovedToStorage().not()) {
            moveFromDir(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveFromDir(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
        }
    }

    /**
     * Links a moved source to its new document.
     */
    class MovedLandscape(private val sourceFile: File, @JvmField var targetFile: DocumentFile) {

        /**
         * Location ids must equal this file URI form to be replaced.
         */
        val sourceUri: String
            get() = "file://" + sourceFile.absolutePath
    }
}

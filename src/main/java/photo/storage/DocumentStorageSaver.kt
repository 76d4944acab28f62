/*
 * Saves a landscape photo as a document in the MY landscape directory through the Storage Access
 * Framework, replacing any earlier copy. save writes into a freshly created temp document, then
 * moves the current document aside under a timestamp suffix, renames the temp to the final name
 * and deletes the old file, so the earlier document survives until the new one is in place. The
 * lazy properties build on each other: documentName and tempDocument depend on myDirectory, and
 * backupFile copies the existing document locally only when the photo must be read back from it.
 * currentDocument holds the moved-aside document between its rename and its deletion.
 */
package photo.storage

import androidx.documentfile.provider.DocumentFile
import app.logging.DebugLog
import app.services.CrashlyticsFacade
import core.DebugFlags
import utils.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipFile
import photo.DocumentNames
import photo.PhotoData
import streams.BitmapStreamProvider
import streams.BlankImageStreamProvider
import streams.ByteArrayStreamProvider
import streams.ContentUriStreamProvider
import streams.StreamProvider
import streams.ZipEntryStreamProvider
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * checkNotNull makes construction throw IllegalStateException when photoData has no landscapeInfo.
 */
class DocumentStorageSaver(private val photoData: PhotoData, private val zipFileUrl: String?) :
    LandscapeSaver(checkNotNull(photoData.landscapeInfo), "DocumentStorageSaver", zipFileUrl) {

    /**
     * Set by renameCurrentDocument and cleared by save once the moved-aside document has been
     * deleted.
     */
    private var currentDocument: DocumentFile? = null

    /**
     * Copies the bytes behind photoData.documentUri into a local file named after documentName; it
     * is only touched from openPhotoSource for photos that are not new.
     */
    private val backupFile: File by lazy {
        val documentName = this.documentName
        val backupFile = fileStorage.getFile(documentName, 5)
        backupFile.parentFile?.mkdirs()

        // Removes a stale copy so the copy below starts from an empty file.
        backupFile.delete()
        FileOutputStream(backupFile).use { fileOutputStream ->

            val documentUri = checkNotNull(photoData.documentUri)
            val fd = context.contentResolver.openFileDescriptor(documentUri, "r")
                ?: throw IOException("Failed to open FD")

            fd.use {
                val fileInputStream = FileInputStream(fd.fileDescriptor)
                DebugLog.logVerbose("DocumentStorageSaver", "backupPreviousDocument: to %s", backupFile.absolutePath)
                fileInputStream.use { StreamUtils.copy(fileInputStream, fileOutputStream) }
            }
        }

        backupFile
    }

    private val myDirectory: DocumentFile by lazy {
        openMyDirectory()
    }

    /**
     * Takes the name from zipFileUrl when DocumentNames.fromUrl yields one, otherwise the current
     * document's name, and throws if neither exists.
     */
    private val documentName: String by lazy {
        var documentName = if (zipFileUrl != null) {
            DocumentNames.fromUrl(zipFileUrl)
        } else null
        if (documentName != null) {
            return@lazy documentName
        }
        checkNotNull(getCurrentDocument()?.name)
    }

    private val tempDocument: DocumentFile by lazy {
        // The millisecond prefix, giving names like "<millis>_<documentName>", keeps the temp name
        // apart from the final name; any leftover with the same name is deleted first.
        val tempDocumentName = System.currentTimeMillis().toString() + "_" + documentName
        val tempDocument = myDirectory.findFile(tempDocumentName)
        tempDocument?.delete()
        myDirectory.createFile("application/yowindow", tempDocumentName) ?: throw IOException ("Failed to create document $tempDocumentName")
    }

    override fun save(): String? {
        DebugLog.logDebug("DocumentStorageSaver", "save: customLandscapeName=" + customLandscapeName)

        var outputStream: OutputStream? = null
        try {
            DebugLog.logDebug("DocumentStorageSaver", "save: writing to %s", tempDocument.uri)
            outputStream = context.contentResolver.openOutputStream(tempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")

            val photoBytes = photoData.photoBytes
            // In-memory bytes win; otherwise the photo comes from its content URI or from the
            // backup archive.
            val photoSource = if (photoBytes != null) {
                ByteArrayStreamProvider(photoBytes)
            } else openPhotoSource()
            DebugLog.logVerbose("DocumentStorageSaver", "save: using photo bytes stream $photoSource")

            val previewBitmap = photoData.previewBitmap
            // Without a preview bitmap a blank image of the photo's width and height is written,
            // so photoData.photo must then be non-null.
            var previewSource = if (previewBitmap != null) {
                BitmapStreamProvider(previewBitmap)
            } else {
                val photoBitmap = checkNotNull(photoData.photo)
                BlankImageStreamProvider(photoBitmap.width, photoBitmap.height)
            }

            writeLandscape(outputStream, photoSource, previewSource)
            outputStream.flush()
            outputStream.close()

            // Order matters: the current document must move aside before the temp takes its name,
            // and it is deleted only after that rename succeeds.
            renameCurrentDocument()
            renameTempToCurrent()

            val prevDocument = currentDocument
            if (prevDocument != null) {
                DebugLog.logVerbose("DocumentStorageSaver", "save: removing previous file ${prevDocument.name}")
                prevDocument.delete()
                this.currentDocument = null
            }

            if (isUriUpdateRequested) {
                val photoUri = checkNotNull(photoData.photoUri)
                updateUri(photoUri)
            }

            // Reached only when every step above succeeded; failures leave isSaved unchanged.
            isSaved = true
        } catch (e: Exception) {
            // The stream may already be closed or may never have opened, so errors from closing
            // are ignored.
            runCatching { outputStream?.close() }
            DebugLog.logVerbose("DocumentStorageSaver", "save: error - ${e.message}")
            e.printStackTrace()
            val error = RuntimeException("Error saving landscape", e)
            // Release builds report the error and carry on; debug builds rethrow it as an Error.
            // Both paths return null.
            if (!DebugFlags.isDebug) {
                val crashlytics = CrashlyticsFacade
                crashlytics.setString("photoData", photoData.toString())
                crashlytics.recordException(error)
            }
            if (DebugFlags.isDebug) {
                throw Error(error)
            }
        }
        return null
    }

    /**
     * Renames the existing document to "<name>.<millis>" and remembers it for deletion; the
     * returned success flag is not read by save.
     */
    private fun renameCurrentDocument(): Boolean {
        val currentDocument = getCurrentDocument()
        if (currentDocument != null) {
            val documentName = currentDocument.name
            if (documentName != null) {
                this.currentDocument = currentDocument
                val newDocumentName = "$documentName.${System.currentTimeMillis()}"
                DebugLog.logVerbose("DocumentStorageSaver", "renameCurrentDocument: -> %s", newDocumentName)
                return currentDocument.renameTo(newDocumentName) == true
            }
        }
        return false
    }

    private fun renameTempToCurrent() {
        val documentName = this.documentName
        // A file may still carry the target name, for example when getCurrentDocument found
        // nothing; it is moved aside, replaced by the temp and deleted. check throws
        // IllegalStateException on a failed rename, which save catches.
        var prevDocument = myDirectory.findFile(documentName)
        if (prevDocument != null) {
            DebugLog.logVerbose(logTag, "renameTempDocumentToCurrent: $documentName file already exists")
            val newName = documentName + "." + System.currentTimeMillis()
            check(prevDocument.renameTo(newName))
            check(tempDocument.renameTo(documentName))
            prevDocument.delete()
        } else {
            check(tempDocument.renameTo(documentName))
        }
        DebugLog.logDebug(logTag,"renameTempDocumentToCurrent: -> ${tempDocument.uri}")
        // tempDocument now carries the final name, so its URI becomes the photo's document URI.
        photoData.updateDocumentUri(tempDocument.uri)
    }

    private fun openMyDirectory(): DocumentFile {
        return YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw IOException("Unable to open my directory")
    }

    private fun openPhotoSource(): StreamProvider {
        return if (photoData.isNew) {
            val photoDocApp = ContentUriStreamProvider(context, checkNotNull(photoData.photoUri))
            photoDocApp
        } else {
            val backupFilePath = backupFile.absolutePath
            // java.util.zip.ZipFile needs a file path, which is why the existing archive is read
            // from the local backup copy; the archive must contain a "photo.jpg" entry.
            val backupDoc = ZipFile(backupFilePath)
            val photoEntry = backupDoc.getEntry("photo.jpg")!!
            ZipEntryStreamProvider(photoEntry, backupDoc)
        }
    }

    private fun getCurrentDocument(): DocumentFile? {
        // Only existing photos or edits of an original have a current document; the original's URI
        // takes precedence. The lookup returns null when no file of that name is in the MY
        // directory.
        if (!photoData.isNew || photoData.original != null) {
            val zipFileUri = checkNotNull(photoData.original?.documentUri ?: photoData.documentUri)
            val zipFileDoc = DocumentFile.fromSingleUri(context, zipFileUri) ?: throw IOException("Failed to open document")
            val documentName = zipFileDoc.name ?: throw IOException ("Failed get document name")
            return myDirectory.findFile(documentName)
        }
        return null
    }
}

/*
 * Writes one landscape zip into a local landscape folder. The file is named after the custom name,
 * else the manifest name, else the landscape id. The photo comes from its bytes or its content
 * URI, and the thumbnail from the preview bitmap or a blank image the size of the photo.
 */
package photo.storage

import app.logging.DebugLog
import photo.LandscapeFolders
import photo.PhotoData
import streams.BitmapStreamProvider
import streams.BlankImageStreamProvider
import streams.ByteArrayStreamProvider
import streams.ContentUriStreamProvider
import java.io.FileOutputStream

/**
 * Saves the landscape file into the local landscape folder [folderId], named after the landscape.
 */
class SimplePhotoSaver(private val folderId: Int, private val photoData: PhotoData, name: String?) :
    LandscapeSaver(checkNotNull(photoData.landscapeInfo), "SimplePhotoSaver", name) {

    override fun save(): String? {
        // The first non-null of the three names is sanitized before it becomes the file name.
        val name = LandscapeFolders.sanitize(customLandscapeName ?: landscapeInfo.manifest.name ?: landscapeInfo.id)
        val file = fileStorage.getFile(name, folderId)
        // An existing file is kept unless setOverwrite(true) was called; null then tells the
        // caller nothing was written.
        if (file.exists() && !overwriteExisting) {
            DebugLog.logDebug(logTag, "save: %s exists", file.absolutePath)
            return null
        }
        file.parentFile?.mkdirs()
        val photoBytes = photoData.photoBytes
        // Bytes already in memory win over the URI; if both are null, checkNotNull throws.
        val photoSource = if (photoBytes != null) {
            ByteArrayStreamProvider(photoBytes)
        } else {
            ContentUriStreamProvider(context, checkNotNull(photoData.photoUri))
        }
        val previewBitmap = photoData.previewBitmap
        val previewSource = if (previewBitmap != null) {
            BitmapStreamProvider(previewBitmap)
        } else {
            val photo = checkNotNull(photoData.photo)
            BlankImageStreamProvider(photo.width, photo.height)
        }
        // use closes the file even when writing throws, and isSaved then stays false.
        FileOutputStream(file).use { writeLandscape(it, photoSource, previewSource) }
        isSaved = true
        return file.absolutePath
    }
}

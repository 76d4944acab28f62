package photo.storage

import android.content.Context
import android.net.Uri
import core.AppHolder
import photo.LandscapeFolders
import streams.StreamProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saves a photo landscape as one landscape file: a zip of its manifest, photo and thumbnail.
 */
abstract class LandscapeSaver(
    protected val landscapeInfo: LandscapeInfo,
    protected val logTag: String,
    protected val customLandscapeName: String?
) : PhotoSaver() {
    protected val context: Context = AppHolder.getContext()

    protected val fileStorage = LandscapeFolders(context)

    /**
     * Whether the manifest is to remember the photo's URI as the photo's source.
     */
    var isUriUpdateRequested = false

    protected fun writeLandscape(output: OutputStream, photoSource: StreamProvider, previewSource: StreamProvider) {
        val zip = ZipOutputStream(output)
        zip.putNextEntry(ZipEntry("landscape.ywlj"))
        zip.write(landscapeInfo.manifest.serializeToString().toByteArray())
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("photo.jpg"))
        photoSource.open().use { it.copyTo(zip) }
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("thumbnail.jpg"))
        previewSource.open().use { it.copyTo(zip) }
        zip.closeEntry()
        zip.finish()
    }

    protected fun updateUri(uri: Uri) {
        landscapeInfo.manifest.photoUrl = uri.toString()
    }
}

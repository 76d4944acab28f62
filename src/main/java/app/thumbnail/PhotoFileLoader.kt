package app.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import core.AppHolder
import rs.lib.mp.task.FunctionTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Makes the thumbnail file of the landscape [info] from the "photo.jpg" of its folder at [uri], or
 * the "thumbnail.jpg" of its landscape file: the picture is cut to [width] x [height] and written as
 * JPEG to [path], which [resultPath] names once done. A landscape without a thumbnail leaves
 * [resultPath] null.
 */
class PhotoFileLoader(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val info: LandscapeInfo,
    private val path: String
) : FunctionTask() {
    var resultPath: String? = null
        private set

    override fun doRun() {
        val bitmap = readThumbnail() ?: return
        val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height)
        val file = File(path)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        resultPath = path
    }

    private fun readThumbnail(): Bitmap? {
        val localPath = uri.path
        if (uri.scheme == "file" && localPath != null && File(localPath).isDirectory) {
            val file = File(localPath, PHOTO_NAME)
            if (!file.exists()) return null
            return BitmapFactory.decodeFile(file.path)
        }
        if (uri.scheme == "content" && UrlContent.isDirectory(uri.toString())) {
            return UrlContent.openStreamForFileAtContentUrl(uri.toString(), PHOTO_NAME).stream?.use { BitmapFactory.decodeStream(it) }
        }
        val stream = openStream() ?: return null
        ZipInputStream(stream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: return null
                if (entry.name == THUMBNAIL_NAME) return BitmapFactory.decodeStream(zip)
            }
        }
    }

    private fun openStream(): InputStream? {
        if (uri.scheme == "file") return uri.path?.let { File(it) }?.takeIf { it.isFile }?.inputStream()
        return AppHolder.getApplication().contentResolver.openInputStream(uri)
    }

    override fun toString(): String = "PhotoFileLoader: ${info.id}"

    companion object {
        private const val THUMBNAIL_NAME = "thumbnail.jpg"
        private const val PHOTO_NAME = "photo.jpg"

        /**
         * The maker of thumbnail-file loaders.
         */
        fun create(): (Uri, Int, Int, LandscapeInfo, String) -> PhotoFileLoader = ::PhotoFileLoader
    }
}

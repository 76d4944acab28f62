package yo.lib.mp.model.storage

import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import core.AppHolder
import java.io.InputStream

/**
 * Reads content urls: documents and folders of the storage access framework.
 */
object UrlContent {
    /**
     * The stream of a file found in a folder; null when the file is not there.
     */
    class StreamResponse(val stream: InputStream?)

    /**
     * True when the url names a folder.
     */
    @JvmStatic
    fun isDirectory(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!DocumentsContract.isTreeUri(uri)) return false
        return DocumentFile.fromTreeUri(AppHolder.context, uri)?.isDirectory == true
    }

    @JvmStatic
    fun findFileInContentUrl(dir: Uri, fileName: String): DocumentFile? {
        return DocumentFile.fromTreeUri(AppHolder.context, dir)?.findFile(fileName)
    }

    @JvmStatic
    fun openStreamForFileAtContentUrl(url: String, fileName: String): StreamResponse {
        val file = findFileInContentUrl(Uri.parse(url), fileName) ?: return StreamResponse(null)
        return StreamResponse(AppHolder.context.contentResolver.openInputStream(file.uri))
    }

    /**
     * Null when the content cannot be read.
     */
    @JvmStatic
    fun loadBytes(uri: Uri): ByteArray? {
        return try {
            AppHolder.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }
}

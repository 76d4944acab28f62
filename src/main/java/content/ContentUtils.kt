package content

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import core.AppHolder

/**
 * What a content uri handed to the app points at.
 */
object ContentUtils {
    /**
     * Null when no content provider knows the uri.
     */
    fun getInfo(uri: String): Info? {
        val parsed = Uri.parse(uri)
        val context = AppHolder.context
        val mimeType = context.contentResolver.getType(parsed) ?: return null
        return Info(DocumentsContract.isDocumentUri(context, parsed), parsed.authority == MediaStore.AUTHORITY, mimeType)
    }

    class Info(private val document: Boolean, private val media: Boolean, val mimeType: String) {
        fun isDocument(): Boolean = document

        fun isMedia(): Boolean = media
    }
}

package photo

import android.content.Context
import java.io.File

/**
 * The app's folders of saved photo landscapes on the device, by id: 1 the user's landscapes on
 * external storage, 5 backups of documents being rewritten, 6 the user's landscapes in app
 * storage (when the document storage is not set up).
 */
class LandscapeFolders(private val context: Context) {
    fun pathFor(folderId: Int): String {
        val dir = when (folderId) {
            1 -> File(context.getExternalFilesDir(null) ?: context.filesDir, "landscapes")
            5 -> File(context.cacheDir, "landscape_backup")
            6 -> File(context.filesDir, "landscapes")
            else -> throw IllegalArgumentException("Unknown landscape folder, id=$folderId")
        }
        return dir.absolutePath
    }

    fun getFile(name: String, folderId: Int): File = File(pathFor(folderId), name)

    companion object {
        /**
         * The name as a file name: characters that can't be in one become "_".
         */
        fun sanitize(name: String): String = name.trim().replace(Regex("[/\\\\:*?\"<>|\\x00-\\x1f]"), "_")
    }
}

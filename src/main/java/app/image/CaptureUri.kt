package app.image

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * A shared uri of a new file in the cache for the camera to write a photo into.
 */
object CaptureUri {
    /**
     * Null when the file can't be made.
     */
    fun create(context: Context): Uri? {
        return try {
            val file = File.createTempFile("capture", ".jpg", context.cacheDir)
            FileProvider.getUriForFile(context, "yo.app.fileprovider", file)
        } catch (e: IOException) {
            null
        }
    }
}

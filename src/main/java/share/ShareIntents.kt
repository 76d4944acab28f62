package share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Intents that send a local landscape's file to another app.
 */
object ShareIntents {
    /**
     * The landscape's own content Uri, or its file through the file provider of [authority].
     */
    fun createUri(context: Context, landscapeInfo: LandscapeInfo, authority: String): Uri {
        val id = landscapeInfo.id
        if (LandscapeInfo.isContentUrl(id)) {
            return Uri.parse(id)
        }
        return FileProvider.getUriForFile(context, authority, File(checkNotNull(Uri.parse(id).path)))
    }

    fun toIntent(uri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}

package cardview

import android.app.Activity
import android.content.Intent
import app.landscape.ui.LandscapeViewItem
import i18n.Localizer

/**
 * Shares a server landscape as its link; the chooser intent goes to [onShareIntent].
 */
class LandscapeCoverShareController(private val activity: Activity) {
    var onError: ((String?) -> Unit)? = null
    var onProgress: ((Boolean) -> Unit)? = null
    var onShareIntent: ((Intent) -> Unit)? = null

    fun share(item: LandscapeViewItem) {
        val info = item.info
        if (info == null) {
            onError?.invoke(null)
            return
        }
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_SUBJECT, item.title ?: Localizer.get("Landscape"))
        send.putExtra(Intent.EXTRA_TEXT, info.id)
        onShareIntent?.invoke(Intent.createChooser(send, Localizer.get("Share")))
    }

    fun dispose() {
        onError = null
        onProgress = null
        onShareIntent = null
    }
}

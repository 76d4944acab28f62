package cardview

import android.app.Activity
import android.content.Intent
import app.landscape.ui.LandscapeViewItem
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Shares a server landscape as its link, a native one as its landscape server link (as its short
 * link's deep link); the chooser intent goes to [onShareIntent].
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
        val id = checkNotNull(info.id)
        val link = if (LandscapeInfo.isNative(id)) LandscapeServer.LANDSCAPE_BASE_URL + "/" + NativeLandscapeIds.findShortId(id) else id
        send.putExtra(Intent.EXTRA_TEXT, link)
        onShareIntent?.invoke(Intent.createChooser(send, Localizer.get("Share")))
    }

    fun dispose() {
        onError = null
        onProgress = null
        onShareIntent = null
    }
}

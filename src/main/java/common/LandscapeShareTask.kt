package common

import android.content.Intent
import android.net.Uri
import i18n.Localizer
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Builds the share intent for a landscape file on the device, given by its file or content url.
 */
class LandscapeShareTask(private val info: LandscapeInfo) : Task2() {
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "application/octet-stream"
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(info.id))
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        resultIntent = Intent.createChooser(send, Localizer.get("Share"))
        done()
    }
}

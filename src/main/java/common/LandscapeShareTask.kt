package common

import android.content.Intent
import app.main.LandscapeSharingTask
import i18n.Localizer
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Builds the share intent for a landscape on the device, given by its file or content url: its
 * file through the file provider, or a landscape kept as a folder packed as a landscape file.
 */
class LandscapeShareTask(private val info: LandscapeInfo) : Task2() {
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        val sharing = LandscapeSharingTask(info)
        sharing.start()
        resultIntent = Intent.createChooser(checkNotNull(sharing.resultIntent), Localizer.get("Share"))
        done()
    }
}

package app.main

import android.content.Intent
import app.host3.Host
import rs.lib.mp.task.Task2
import share.ShareIntents
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the intent that sends a local landscape's file; [resultIntent] holds it once done.
 */
class LandscapeSharingTask(private val landscapeInfo: LandscapeInfo) : Task2() {
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        val uri = ShareIntents.createUri(Host.context, landscapeInfo, "yo.app.fileprovider")
        resultIntent = ShareIntents.toIntent(uri)
        done()
    }
}

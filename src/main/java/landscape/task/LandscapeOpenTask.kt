/*
 * Opens a landscape from a URI and reports the outcome in uiState. doInit reuses or registers the
 * LandscapeInfo keyed by the URI string. Without a manifest, it adds a disk-load child task and
 * defers updateState to that task's finish; otherwise it updates at once.
 */
package landscape.task

import android.content.ContentResolver
import android.net.Uri
import app.logging.DebugLog
import rs.lib.mp.task.Task3
import ui.UiState
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

class LandscapeOpenTask(private val uri: Uri) : Task3() {
    var uiState = UiState()
        private set
    private var landscapeInfo: LandscapeInfo? = null

    override fun doInit() {
        DebugLog.logVerbose("OpenLandscapeTask", "opening $uri ...")

        val path = uri.toString()
        val info = LandscapeInfoCollection.getOrNull(path) ?: LandscapeInfo(path)
        landscapeInfo = info
        // Registers only on a miss, so an existing entry is never replaced.
        if (LandscapeInfoCollection.getOrNull(path) == null) {
            LandscapeInfoCollection.put(info)
        }
        uiState.landscapeInfo = info
        if (!info.hasManifest) {
            val manifestTask = LandscapeManifestDiskLoadTask(path)
            manifestTask.onFinishSignal.add {
                val manifest = manifestTask.result
                // A null result leaves the info without a manifest, so updateState then reports it
                // as not opened.
                if (manifest != null) {
                    info.manifest = manifest
                }
                updateState()
            }
            add(manifestTask)
            return
        }
        updateState()
    }

    private fun updateState() {
        uiState.isOpened = true
        val info = landscapeInfo
        if (info == null || !info.hasManifest) {
            uiState.isOpened = false
            return
        }

        uiState.isLoading = false

        uiState.isContentUri = uri.scheme == ContentResolver.SCHEME_CONTENT
    }
}

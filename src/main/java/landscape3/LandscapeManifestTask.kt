/*
 * Checks whether a remote landscape's manifest on the server is newer than the local one. Init
 * rejects any non-remote id, then adds a JSON download of landscape.ywlj as a successive child
 * task. Its finish callback passes the parsed object to the version check, which flags the
 * landscape's info for redownload and applies it when the server version is higher.
 */
package landscape3

import app.services.CrashlyticsFacade
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeManifestTask(private val landscapeId: String) : Task3() {

    private fun downloadManifest() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val task = JsonDownloadTask(url)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed download is ignored, so the info stays unchanged.
                if (!task.isSuccess) {
                    return
                }
                checkManifestVersion(checkNotNull(task.jsonObject))
            }
        }
        add(task, false, "successive")
    }

    // Marks the landscape for redownload when the server manifest is newer than the local one
    private fun checkManifestVersion(json: JsonObject) {
        // A missing version counts as 1; for example, server 3 against local 2 flags a redownload,
        // while equal versions do not.
        val manifestVersion = JsonHelper.getInt(json, "version", 1)
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val manifest = info.manifest
        if (manifest.version < manifestVersion) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            CrashlyticsFacade.setString("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        downloadManifest()
    }
}

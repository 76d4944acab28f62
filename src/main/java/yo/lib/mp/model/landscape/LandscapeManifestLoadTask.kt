package yo.lib.mp.model.landscape

import core.Log
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import time.TimeUtils

class LandscapeManifestLoadTask(val landscapeId: String) : Task3() {

    /**
     * Set by the download task's finish callback; when true, onManifestLoaded stamps the server
     * version check time.
     */
    var wasDownloaded = false

    private fun addDiskLoadTask(dirUrl: String) {
        val task = LandscapeManifestDiskLoadTask(dirUrl)
        task.onFinishSignal.once(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // On failure the error is only logged; no manifest is applied and the info is left
                // unchanged.
                if (!task.isSuccess) {
                    Log.error("LandscapeManifestLoadTask.onFinish, error=${task.error}")
                    return
                }
                // A successful disk load must have a result, otherwise checkNotNull throws here.
                onManifestLoaded(checkNotNull(task.result), task.parentUrl)
            }
        })
        add(task, false, "successive")
    }

    private fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(shortId)
        val file = LocalFile(path)
        return "file://" + file.getAbsolutePath()
    }

    private fun load(manual: Boolean) {
        // Local and content-URL ids are used directly as the disk load URL, so no download is
        // made.
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val file = LocalFile(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadClientTask(url, file)
        // Set to false on the first load from doInit, and taken from the caller in doRetry.
        task.manual = manual
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Recorded before the success check, so it reflects the attempt even when the
                // download failed.
                wasDownloaded = task.wasDownloaded
                if (!task.isSuccess) {
                    // A failed download queues no disk load, so no manifest is applied.
                    return
                }
                afterDownload()
            }
        }
        add(task, false, "successive")
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, parentUrl: String) {
        // Reuses the info already in the collection, or creates one for this id and puts it there
        // first.
        val info =
            LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId)
                .also { LandscapeInfoCollection.put(it) }
        info.manifest = manifest
        // Throws after info.manifest has already been assigned, so the manifest stays set on the
        // info.
        if (!info.defaultView.hasManifest) {
            error("info.defaultView Manifest missing")
        }

        when {
            parentUrl.startsWith("file://") ->
                info.localPath = parentUrl.replace("file://", "")
            parentUrl.startsWith("assets://") ->
                info.localPath = parentUrl.replace("assets://", "")
        }

        if (wasDownloaded) info.serverVersionCheckTimestamp = TimeUtils.now()
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        if (!LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)) {
            // Remove the cached landscape files before retrying
            val descriptorDirUrl = composeLandscapeDirUrl()
            val path =
                descriptorDirUrl.substring(descriptorDirUrl.indexOf(":") + 3) // strip the "file://" prefix
            val file = LocalFile(path)
            if (file.exists()) {
                file.delete()
            }
        }
        load(manual)
    }
}

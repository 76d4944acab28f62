/*
 * Picks the next random landscape and prepares its download without fetching the image files
 * itself. Once YoModel.loadTask succeeds, it asks the server for a random id. Ids that match the
 * current landscape or the history, and some listed ids for Ukrainian users, trigger new server
 * requests. After that it downloads and parses the manifest and reports the id to the random
 * controller. Finally it fills downloadPairs for the caller to download. The shared fields are
 * filled in order: landscapeShortId first, then manifest, then downloadPairs.
 */
package yo.lib.mp.model.landscape

import core.Log
import json.JsonConverter
import i18n.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FileSource
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.RemoteUrlMapper
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

/**
 * Asks the server for the next random landscape, downloads its manifest
 * and collects the files that should be downloaded for it.
 */
class DownloadRandomLandscapeManifestTask : Task3() {
    /**
     * Set only after the manifest file loads from disk successfully; it stays null on any earlier
     * failure.
     */
    var manifest: LandscapeManifest? = null
    /**
     * The short id finally chosen, set just before the manifest download starts.
     */
    var landscapeShortId: String? = null
    /**
     * Files that should be downloaded after landscape manifest is acquired and parsed,
     * we collect them during the task
     */
    val downloadPairs: MutableList<FileSource> = ArrayList()
    /**
     * Counts server re-randomizations for duplicate ids; it is reset in doInit, and retries stop
     * once it reaches three.
     */
    private var randomizeVistaLandscapeAttemptCount = 0

    init {
        name = "DownloadRandomLandscapeManifestTask"
    }

    override fun doInit() {
        randomizeVistaLandscapeAttemptCount = 0
        // If the model load fails, no server request is made.
        Task2.notifyOnFinish(YoModel.loadTask) { isSuccess: Boolean ->
            if (!isSuccess) {
                return@notifyOnFinish
            }
            randomizeVistaLandscapeOnServer(YoModel.landscapeManager.randomController.currentId)
        }
        addOrNot(YoModel.loadTask)
    }

    private fun downloadManifest(shortId: String) {
        // The manifest goes into the same per-landscape cache directory that later holds the image
        // files.
        val srcUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val dir: LocalFile = LocalFile(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadClientTask(srcUrl, dir)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Only a successful download moves on to parsing, and resultFile must then be
                // non-null.
                if (task.isSuccess) {
                    onManifestDownloadDone(checkNotNull(task.resultFile))
                }
            }
        }
        add(task)
    }

    private fun onLandscapeShortIdKnown(value: String) {
        Log.i("onLandscapeShortIdKnown(), shortId=" + value)
        FilePurgeManager.watch(this)
        landscapeShortId = value
        downloadManifest(value)
    }

    internal fun onManifestDownloadDone(file: LocalFile) {
        // The downloaded local path is turned into a file URL for the disk loader.
        var task = LandscapeManifestDiskLoadTask("file://" + RemoteUrlMapper.toUrlPath(file.getPath()))
        task.onFinishSignal.add {
            if (!task.isSuccess) {
                val error = task.error
                val isCancelled = task.isCancelled
                Log.i("onManifestLoadDone(), error=" + error + ", isCancelled=" + isCancelled)
                return@add
            }
            Log.i("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=${landscapeShortId}")
            // Stored before onManifestLoadDone, which reads it back through checkNotNull.
            manifest = checkNotNull(task.result)
            onManifestLoadDone()
        }
        add(task)
    }

    private fun onManifestLoadDone() {
        val controller = YoModel.landscapeManager.randomController
        val manifest = checkNotNull(manifest)
        val landscapeShortId = checkNotNull(landscapeShortId)
        // The controller learns the full photo landscape id before any image download is queued.
        controller.onNextReady(LandscapeServer.resolvePhotoLandscapeId(landscapeShortId))
        val array = arrayOf("photo.jpg", "mask.png")
        val fileNames: MutableList<String> = mutableListOf(*array)
        /**
         * All the files that should be downloaded, some of their names depend on the manifest
         */
        val defaultView = manifest.defaultView
        // Example: a manifest with depthInfo but no parallaxInfo gives photo.jpg, mask.png and
        // depth_map.jpg, so three pairs.
        if (defaultView.depthInfo != null) {
            fileNames.add("depth_map.jpg")
        }
        if (defaultView.parallaxInfo != null) {
            fileNames.add("parallax_map.jpg")
        }
        val dir: LocalFile = LocalFile(LandscapeServer.resolveCachePath(landscapeShortId))
        // Cleared so that a repeated call replaces the list instead of appending to it.
        downloadPairs.clear()
        for (fileName in fileNames) {
            val src = LandscapeServer.resolvePhotoFileUrl(landscapeShortId, fileName)
            downloadPairs.add(FileSource(src, dir))
        }
    }

    /**
     * Called when vista tells us that we can download next landscape with this id
     * @param shortId
     */
    internal fun onVistaLandscapeIdReady(shortId: String) {
        Log.i("onVistaLandscapeIdReady(), shortId=" + shortId)
        val controller = YoModel.landscapeManager.randomController
        val id = LandscapeServer.resolvePhotoLandscapeId(shortId)
        Log.i("onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + controller.currentId)
        // The duplicate check runs first against the current id and then against each history
        // entry.
        var isDuplicate = id == controller.currentId
        if (isDuplicate) {
            Log.i("current duplicate $id")
        }
        val historyList = controller.historyList
        if (!isDuplicate) {
            for (historyId in historyList) {
                if (id == historyId) {
                    Log.i("history duplicate $historyId")
                    isDuplicate = true
                    continue
                }
            }
        }
        // these ids are skipped for Ukrainian users
        val randomizeOnServerInsteadOfDuplicating = arrayOf<String>("2532", "2653", "2614", "2645", "108", "1080", "2119", "539", "84").contains(shortId)
        val info = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        // This applies only to ids in the list above, and only when the home location is in
        // Ukraine or the UI language is "uk".
        val ukrainian = randomizeOnServerInsteadOfDuplicating && (info.isUkraine || Localizer.language == "uk")
        if (isDuplicate || ukrainian) {
            // duplicate (future interactions)
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(id)
                randomizeVistaLandscapeAttemptCount++
                return
            }

            // If the history is empty, the duplicate is accepted and the code falls through to use
            // it.
            if (historyList.isNotEmpty()) {
                // failed to randomize, select previous
                val landscapeId = historyList[0]
                // Turns the first history entry, a full id, back into a short id.
                val prevId = LandscapeServer.parseShortId(landscapeId)
                onLandscapeShortIdKnown(prevId)
                return
            }
        }
        onLandscapeShortIdKnown(shortId)
    }

    /**
     * Asks the server for a new random landscape id
     * @param shortId
     */
    private fun randomizeVistaLandscapeOnServer(shortId: String?) {
        val controller = YoModel.landscapeManager.randomController
        var url = LandscapeServer.addBaseParams(LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL)
        Log.i("randomizeVistaLandscapeOnServer, url=" + url)
        url += "&current=" + LandscapeServer.getShortId(shortId)
        // The request carries the current landscape's short id and the controller's counter.
        url += "&counter=" + controller.counter
        val task = JsonDownloadTask(url)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log.i("downloadTask.onFinishCallback(), success=" + task.isSuccess)
                if (!task.isSuccess) {
                    return
                }
                val downloadedJson = checkNotNull(task.json)
                val newShortId = JsonHelper.getString(JsonConverter.toJsonObject(downloadedJson), "id")
                // A response without "id" ends the whole task with an error.
                if (newShortId == null) {
                    errorFinish(RsError("error", "shortId is null"))
                    return
                }
                // This may start yet another request, so the flow can loop through here until an
                // id is accepted.
                onVistaLandscapeIdReady(newShortId)
            }
        }
        add(task)
    }

}

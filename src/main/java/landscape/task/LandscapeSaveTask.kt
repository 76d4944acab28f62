/*
 * Saves photoData as a landscape on the worker thread through a PhotoSaver chosen at construction.
 * doStart requires landscapeInfo and sets a default horizon level when none is set. doRun calls
 * the saver and finishes with an error if nothing was saved. doFinish stores the result path only
 * on a successful, non-temporary save.
 */
package landscape.task

import app.logging.DebugLog
import app.host3.Host
import landscape.storage.StorageHelper
import photo.FileStorage
import photo.PhotoData
import photo.storage.DocumentStorageSaver
import photo.storage.PhotoSaver
import photo.storage.SimplePhotoSaver
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.storage.YoStorage

class LandscapeSaveTask(
    variant: Int,
    private val photoData: PhotoData,
    name: String?
) : ScopedTask(Platform.workerThread()) {

    companion object {
    }

    private var saver: PhotoSaver
    private var resultPath: String? = null
    private val storage: FileStorage
    private var overwrite = false

    init {
        // A nonzero variant goes straight to SimplePhotoSaver. Variant 0 uses
        // DocumentStorageSaver, flagging photoData for document storage, only when SAF is
        // available and landscape storage is initialized. Otherwise SimplePhotoSaver gets 6 if SAF
        // is available and 1 if not.
        if (variant != 0) {
            saver = SimplePhotoSaver(variant, photoData, name)
        } else {
            if (StorageHelper.isSafAvailable()) {
                val storage = YoStorage.getLandscapeStorage()
                if (storage.isInitialized()) {
                    photoData.setDocumentStorage(true)
                    saver = DocumentStorageSaver(photoData, name)
                } else {
                    saver = SimplePhotoSaver(6, photoData, name)
                }
            } else {
                saver = SimplePhotoSaver(1, photoData, name)
            }
        }
        // This runs during construction, when overwrite is still false; a later setOverwrite call
        // passes the new value on to the saver.
        saver.setOverwrite(this.overwrite)
        val context = Host.instance().context
        this.storage = FileStorage(context)
    }

    /**
     * Forwards the flag to the saver at once; a call after doRun has returned cannot affect a save
     * already made.
     */
    fun setOverwrite(overwrite: Boolean) {
        this.overwrite = overwrite
        saver.setOverwrite(overwrite)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        DebugLog.logDebug("SaveLandscapeTask", "onPostExecute: result=%s", resultPath)
        if (!isSuccess) return
        if (!photoData.isTemporary()) {
            photoData.landscapeInfo?.localPath = resultPath
        }
    }

    override fun doRun() {
        DebugLog.logDebug("SaveLandscapeTask", "doInBackground")
        val ms = System.currentTimeMillis()
        // resultPath is stored even when the save fails; doFinish ignores it in that case.
        resultPath = saver.save()
        if (!saver.isSaved) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        DebugLog.logDebug("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - ms)
    }

    override fun doStart() {
        // checkNotNull throws IllegalStateException when landscapeInfo is null, before the base
        // start runs.
        val manifest = checkNotNull(photoData.landscapeInfo).manifest
        val defaultView = manifest.defaultView
        if (!defaultView.isHorizonLevelSet) {
            defaultView.horizonLevel = 500
        }
        super.doStart()

    }
}

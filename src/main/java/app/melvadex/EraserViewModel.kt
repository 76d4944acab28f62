/*
 * Holds the PhotoData being edited and drives its loading and saving through tasks. It reports
 * back to the screen only through the listener properties and the two ObservableValues. Saving
 * starts in saveLandscape. A temporary landscape with no original first runs
 * FindAvailableLandscapeName and then a LandscapeSaveTask under the found name. Any other
 * landscape goes through buildSaveTask, which either hands an archive to LandscapeSaveTask or
 * writes the manifest and a PNG of the bitmap into the existing folder. loadTask and saveTask
 * double as busy flags, so each operation must end before it can start again. onCleared drops the
 * listeners and recycles bitmaps unless a save is running or a backup is still needed.
 */
package app.melvadex

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import landscape.storage.StorageHelper
import landscape.task.LandscapeSaveTask
import message.ErrorMessage
import photo.PhotoData
import load.LoadLandscapeTask
import valdero.IdEnum
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task3 as CompositeTask
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import core.Log
import i18n.Localizer
import java.io.ByteArrayOutputStream
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage

class EraserViewModel : ViewModel() {
    var landscape: PhotoData? = null

    /**
     * Called by onNavigateToEdit with the screen to open next, which there is always SKY_EDITOR.
     */
    var onLoadedListener: ((IdEnum) -> Unit)? = null
    var backListener: (() -> Unit)? = null
    var cancelListener: (() -> Unit)? = null
    var errorListener: ((ErrorMessage) -> Unit)? = null
    var successListener: ((Boolean) -> Unit)? = null
    /**
     * True from the start of saveLandscape until onSaveFinished, so the UI can show progress while
     * the composite runs.
     */
    val savingState: ObservableValue<Boolean> = ObservableValue(false)
    var closeListener: (() -> Unit)? = null
    var screenListener: ((PhotoData?) -> Unit)? = null
    /**
     * Non-null only while a load runs; loadLandscape refuses to start a second one, and
     * onLandscapeLoaded clears it.
     */
    private var loadTask: LoadLandscapeTask? = null
    private var tempLandscape: PhotoData? = null
    /**
     * Non-null while a save runs; isSaving, observeSaveTask and onFindLandscapeNameFinished depend
     * on it, and onSaveFinished or onSaveTaskFinished clear it.
     */
    private var saveTask: CompositeTask? = null
    /**
     * Passed to FindAvailableLandscapeName.createStorage and LandscapeSaveTask; it is reset to 0
     * at the start and end of each save, so createStorage receives 0 and picks its checker from
     * the storage state.
     */
    private var saveCounter: Int = 0
    /**
     * Replaced by restoreParams; only the param_remove_source flag is read, defaulting to false,
     * to decide whether LandscapeSaveTask overwrites.
     */
    private var params: Bundle = Bundle()
    /**
     * Set by navigateTo, where ROTATE leads to SKY_EDITOR.
     */
    var screenEvent: ObservableValue<IdEnum?> =  ObservableValue(null)

    private val onFindNameFinished: (Event) -> Unit = { event -> onFindLandscapeNameFinished(event) }

    /**
     * Hands the loaded result, possibly null, to screenListener, then clears loadTask so
     * isLoadingLandscape turns false and a new load may start.
     */
    private fun onLandscapeLoaded(task: LoadLandscapeTask, it: TaskEvent) {
        Log.info("MelvaDex.EraserViewModel", "landscape loaded: ${task.result()?.id()}, ${task.result()}")
        screenListener?.invoke(task.result())
        loadTask = null
    }

    /**
     * Picks the save route for a landscape that already has a home. The original's id wins over
     * the landscape's own info id, and one of the two must be non-null or checkNotNull throws.
     */
    private fun buildSaveTask(landscape: PhotoData): Task {
        val sourceLandscapeId = landscape.original?.id()
        if (sourceLandscapeId != null) {
            Log.info("MelvaDex.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=${sourceLandscapeId}")
        }
        val id = checkNotNull(sourceLandscapeId ?: landscape.info?.getId())
        val isArchive = if (id.startsWith("file://")) !LocalFile(id).isDirectory() else id.startsWith("content://") && !UrlContent.isDirectory(id)
        Log.info("MelvaDex.EraserViewModel", "saving landscape isArchive=${isArchive}" + " ")
        // An archive is saved whole by LandscapeSaveTask, with counter 0 and no new name.
        if (isArchive) {
            return LandscapeSaveTask(0, landscape, null)
        }
        // For a folder, the manifest is written as landscape.ywlj, then the bitmap is compressed.
        // The mask write is only appended once compression has finished, because its bytes exist
        // only then.
        val c = CompositeTask()
        c.add(YoModel.getLandscapeDiskRepository().saveFile(id, "landscape.ywlj", checkNotNull(landscape.info).getManifest().serializeToString()))
        val compressTask = createCompressTask()
        compressTask.onFinishSignal.add { event -> addMaskSaveTask(compressTask, id, c, event as TaskEvent) }
        c.add(compressTask, false, "successive")
        return c
    }

    /**
     * Runs when compression finishes. On failure or with no data, no mask write is added;
     * otherwise saving the bytes as mask.png into the landscape's folder is appended to the same
     * composite.
     */
    private fun addMaskSaveTask(compressTask: FunctionTask, landscapeId: String, c: CompositeTask, it: TaskEvent) {
        Log.info("MelvaDex", "compressing mask success=${compressTask.isSuccess}")
        if (!compressTask.isSuccess || compressTask.getResult() == null) return
        val maskData = checkNotNull(compressTask.getResult())
        val saveMaskTask = YoModel.getLandscapeDiskRepository().saveFile(landscapeId, maskData as ByteArray, "mask.png", "image/png")
        saveMaskTask.onStartSignal.add { event -> onMaskSaveStarted(event as TaskEvent) }
        c.add(saveMaskTask, false, "successive")
    }

    private fun onMaskSaveStarted(it: TaskEvent) {
        Log.info("MelvaDex", "save mask task started")
    }

    /**
     * Final step of every save started by saveLandscape. It clears the busy state and lowers
     * savingState before notifying, so listeners see an idle model; a failure shows a localized
     * error and goes back, and a success reports true.
     */
    private fun onSaveFinished(c: CompositeTask, it: TaskEvent) {
        Log.info("MelvaDex.EraserViewModel", "saveLandscape: success=${c.isSuccess}")
        saveTask = null
        saveCounter = 0
        savingState.setValue(false)
        if (!c.isSuccess) {
            errorListener?.invoke(ErrorMessage(Localizer.localize("Error"), true))
            backListener?.invoke()
        } else {
            successListener?.invoke(c.isSuccess)
        }
    }

    /**
     * Continues a save-as once the name search ends; a null name returns early and adds no save
     * step. The name goes into a copy of the manifest, which replaces the info's manifest before
     * LandscapeSaveTask is built, so the saved landscape carries it.
     */
    private fun onFindLandscapeNameFinished(e: Event) {
        val findTask = (e as TaskEvent).task as FindAvailableLandscapeName
        Log.info("MelvaDex.EraserViewModel", "onFindLandscapeNameFinish: name=${findTask.getResult()}")
        val nextName = findTask.getResult() ?: return
        // Written to settings only after the save succeeds, so after a failed save the same number
        // is tried again next time.
        val savedMelvaDexCounter = findTask.getCounter()
        // saveTask and landscape must still be set; saveLandscape set both before starting the
        // composite.
        val saveTask = checkNotNull(saveTask)
        val landscape = checkNotNull(landscape)

        val info = checkNotNull(landscape.info)
        val manifest = info.getManifest().copy()
        manifest.name = nextName
        info.setManifest(manifest)

        val landscapeSaveTask = LandscapeSaveTask(saveCounter, landscape, nextName)
        landscapeSaveTask.setOverwrite(params.getBoolean("param_remove_source", false))
        landscapeSaveTask.onFinishSignal.add { event -> updateSavedCounter(landscapeSaveTask, savedMelvaDexCounter, event as TaskEvent) }
        saveTask.add(landscapeSaveTask, false, "successive")
    }

    /**
     * Records the counter only on success, so the next name search starts one above it.
     */
    private fun updateSavedCounter(landscapeSaveTask: LandscapeSaveTask, counter: Long, it: TaskEvent) {
        if (!landscapeSaveTask.isSuccess) return
        GeneralSettings.setSavedMelvaDexCounter(counter)
    }

    /**
     * Attached by observeSaveTask; when the save ends it recycles the landscape and clears
     * saveTask.
     */
    private fun onSaveTaskFinished(it: TaskEvent) {
        landscape?.recycle()
        saveTask = null
    }

    /**
     * With SAF available, an unreachable storage folder is forgotten and false is returned;
     * without SAF, or with a reachable folder, the result is true.
     */
    private fun ensureStorageAvailable(): Boolean {
        if (StorageHelper.isSafAvailable()) {
            val landscapeStorage = YoStorage.getLandscapeStorage()
            if (!landscapeStorage.isStorageDirAvailable()) {
                landscapeStorage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    /**
     * Builds a task that encodes the current landscape's bitmap as PNG at quality 100 into memory.
     * With no landscape or no bitmap it returns with neither data nor error, and addMaskSaveTask
     * then skips the mask because the result is null.
     */
    private fun createCompressTask(): FunctionTask {
        val task = object : FunctionTask() {
            private var data: ByteArray? = null
            override fun doRun() {
                // The landscape is read when the task runs, not when it is built.
                val bitmap = this@EraserViewModel.landscape?.bitmap ?: return
                val outputStream = ByteArrayOutputStream()
                val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                if (!success) {
                    setError(RsError("error", "Compressing failed"))
                    return
                }
                outputStream.flush()
                setData(outputStream.toByteArray())
            }

            override fun getResult(): ByteArray? = data

            fun setData(value: ByteArray?) {
                data = value
            }
        }

        return task
    }

    /**
     * Only ROTATE has a next screen; any other value throws IllegalArgumentException.
     */
    private fun navigateTo(screen: IdEnum) {
        when (screen) {
            IdEnum.ROTATE -> {
                screenEvent.setValue(IdEnum.SKY_EDITOR)
                return
            }
            else -> throw IllegalArgumentException("No next screen for $screen")
        }
    }

    /**
     * Requires landscape to be set and no load to be in progress; i and z go to LoadLandscapeTask
     * unchanged.
     */
    fun loadLandscape(i: Int, z: Boolean) {
        check(loadTask == null) { "Task already running" }
        val task = LoadLandscapeTask(checkNotNull(landscape), i, z).also { loadTask = it }
        task.onFinishSignal.add { event -> onLandscapeLoaded(task, event as TaskEvent) }
        task.start()
    }

    fun saveLandscape() {
        Log.info("MelvaDex.EraserViewModel", "saveLandscape")
        check(saveTask == null) { "Save task already running" }
        saveCounter = 0
        ensureStorageAvailable()
        val landscape = checkNotNull(landscape)
        // A temporary landscape with no original is saved as new under a fresh name; every other
        // landscape is saved in place through buildSaveTask.
        val saveAs = landscape.isTemporary && landscape.original == null
        savingState.setValue(true)
        val c = CompositeTask()
        if (saveAs) {
            val findNameTask = FindAvailableLandscapeName(FindAvailableLandscapeName.createStorage(saveCounter))
            findNameTask.onFinishSignal.add(onFindNameFinished)
            c.add(findNameTask, false, "successive")
        } else {
            c.add(buildSaveTask(landscape))
        }
        // Set before start so that onFindLandscapeNameFinished, which runs when the find task
        // ends, can append to it.
        saveTask = c
        c.onFinishSignal.add { event -> onSaveFinished(c, event as TaskEvent) }
        c.start()
    }

    /**
     * Swaps back to the original and recycles the edited copy; it does nothing without a landscape
     * or an original.
     */
    fun restoreOriginal() {
        val current = landscape ?: return
        val original = current.original ?: return
        current.recycle()
        landscape = original
    }

    fun isLoadingLandscape(): Boolean = loadTask != null

    fun isSaving(): Boolean = saveTask != null

    /**
     * Always reports the press as handled after notifying backListener.
     */
    fun handleBackPress(): Boolean {
        backListener?.invoke()
        return true
    }

    override fun onCleared() {
        screenEvent.dispose()
        backListener = null
        cancelListener = null
        errorListener = null
        closeListener = null
        successListener = null
        savingState.dispose()

        val landscape: PhotoData? = landscape
        // The landscape is kept while a save still uses it, or while it has a bitmap and saveState
        // marked it requiresBackup; otherwise it is recycled.
        if (landscape != null && isSaving().not() && (landscape.bitmap == null || landscape.requiresBackup.not()))
            landscape.recycle()

        tempLandscape?.recycle()
        screenListener = null
    }

    fun onForwardClick(screen: IdEnum) {
        Log.info("MelvaDex.EraserViewModel", "onForwardClick: ${screen}")
        navigateTo(screen)
    }

    fun onBackClick() {
        backListener?.invoke()
    }

    fun onCancelClick() {
        cancelListener?.invoke()
    }

    /**
     * When the default view was sky auto-masked, the old landscape is released and replaced by a
     * temporary copy. The copy keeps its mask, photo path, title and crop, and its views keep only
     * the horizon level, with wantSky set. Either way the listener is then told to open
     * SKY_EDITOR.
     */
    fun onNavigateToEdit() {
        Log.info("MelvaDex.EraserViewModel", "onNavigateToEdit")
        val landscape = landscape ?: return
        val landscapeInfo = checkNotNull(landscape.info)
        if (landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            landscape.release()
            val tmp = copyLandscape(landscape)
            this.landscape = tmp
            tmp.mask = landscape.mask
            tmp.setPhotoPath(landscape.photoPath())
            tmp.title = landscape.title
            tmp.cropX = landscape.cropX
            tmp.cropY = landscape.cropY

            val mf: LandscapeManifest = landscapeInfo.getManifest()
            val c = checkNotNull(tmp.info)
            val tmpManifest = c.getManifest().copy()
            tmpManifest.clearViews()
            for (view in mf.getViews()) {
                val viewManifest = LandscapeViewManifest(tmpManifest)
                viewManifest.setWantSky(true)
                viewManifest.setHorizonLevel(view.getHorizonLevel())
                tmpManifest.addView(viewManifest)
            }
            // Only orientation ids 1 and 2 are carried over, and a missing one is skipped.
            for (orientationId in listOf(1, 2)) {
                val orientationInfo = landscapeInfo.getManifest().getOrientationInfo(orientationId) ?: continue
                tmpManifest.setOrientationInfo(orientationId, orientationInfo)
            }
            c.setManifest(tmpManifest)
        }
        onLoadedListener?.invoke(IdEnum.SKY_EDITOR)
    }

    fun onDismissClick() {
        backListener?.invoke()
    }

    /**
     * When asked, marks the landscape for backup, which lets onCleared keep it while it has a
     * bitmap; then stores it and the saving flag in the bundle.
     */
    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        Log.info("MelvaDex.EraserViewModel", "onSaveInstanceState: requiresBackup=${requiresBackup}")
        if (requiresBackup) {
            landscape?.requiresBackup = true
        }
        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaving())
    }

    fun restoreParams(params: Bundle) {
        this.params = params
    }

    /**
     * Adds the cleanup handler to a save still running; with no save it does nothing.
     */
    fun observeSaveTask() {
        val task = saveTask ?: return
        task.onFinishSignal.add { event -> onSaveTaskFinished(event as TaskEvent) }
    }

    fun onEnter() {

    }

    companion object {
        /**
         * Wraps sourceLandscape in a PhotoData with a new #temp picture manifest that carries only
         * the source's name; the source must have info.
         */
        fun copyLandscape(sourceLandscape: PhotoData): PhotoData {
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.setType("picture")
            manifest.setName(checkNotNull(sourceLandscape.info).getManifest().getName())
            info.setManifest(manifest)
            return PhotoData(info, sourceLandscape)
        }
    }
}

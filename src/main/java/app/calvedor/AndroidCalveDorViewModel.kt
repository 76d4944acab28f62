/*
 * Adapts the shared CalveDor wizard view model to an Android screen by publishing a ViewState
 * (photo Uri, wait message, disclaimer, percent progress) and one-off error events. When an
 * inference task starts, its progress and finish signals are subscribed. Progress rewrites the
 * percent, and a successful finish, or a failure coded sky_not_found, calls done(). The wizard
 * callback and finish() are held back while paused, which is the starting state, and are replayed
 * only by resumeUpdates.
 */
package app.calvedor

import android.net.Uri
import i18n.Localizer
import app.log.Logger
import image.ImageData
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.TaskEvent
import window.WizardResult
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.edit.CalveDorViewModel

class AndroidCalveDorViewModel : CalveDorViewModel() {
    /**
     * Set when finish() arrives while paused; resumeUpdates then calls finish() once and clears
     * it.
     */
    private var finishPending: Boolean = false
    /**
     * Holds at most one deferred wizard callback, so a second deferral while still paused replaces
     * the first.
     */
    private var pendingCallback: (() -> Unit)? = null
    /**
     * Starts true, so any callback or finish arriving before the first resumeUpdates is deferred.
     */
    private var paused: Boolean = true
    private var errorListenerAdded: Boolean = false
    val errorEvents = MotionSignal<ViewEvent>()
    /**
     * Initial state has no photo, empty texts and 0 progress until startLoading replaces it.
     */
    val viewState = ObservableValue(ViewState(null, "", "", 0))

    /**
     * Kept as fields so the same function instances can later be removed from a task's signals by
     * identity.
     */
    private val finishListener: (Event?) -> Unit = { e: Event? ->
        onTaskFinishEvent(e)
    }
    private val progressListener: (Event?) -> Unit = { e: Event? ->
        onTaskProgressEvent(e)
    }

    init {
        onInferenceTaskStart.add { task: SkyMaskInferenceServerTask ->
            onInferenceStarted(task)
        }
    }

    private fun onInferenceStarted(task: SkyMaskInferenceServerTask) {
        subscribeToTask(task)
    }

    // While paused, the callback is kept and run on resume
    private fun deferCallback(callback: (WizardResult.Action, ImageData?) -> Unit, transitionIntent: WizardResult.Action, imageData: ImageData?) {
        if (paused) {
            pendingCallback = { invokeDeferredCallback(callback, transitionIntent, imageData) }
            return
        }
        callback.invoke(transitionIntent, imageData)
    }

    private fun invokeDeferredCallback(callback: (WizardResult.Action, ImageData?) -> Unit, transitionIntent: WizardResult.Action, imageData: ImageData?) {
        pendingCallback = null
        callback.invoke(transitionIntent, imageData)
    }
    

    private fun showError(error: RsError?) {
        // With no error the localized Error text is used; otherwise message and details are joined
        // by a newline, so "Timeout" and "retry later" show as two lines.
        val message = if (error == null) Localizer.get("Error") else error.message + "\n" + error.details
        errorEvents.dispatch(ViewEvent.ShowTaskError(message))
    }

    private fun subscribeToTask(task: SkyMaskInferenceServerTask) {
        // The error listener is added once, on the first started task.
        if (!errorListenerAdded) {
            errorListenerAdded = true
            lastTaskError.add { e: RsError? ->
                if (e != null) reportError(e)
            }
        }
        task.onProgressSignal.addListener(progressListener)
        task.onFinishSignal.add(finishListener)
    }
    
    private fun reportError(error: RsError?) {
        showError(error)
    }

    private fun updateViewStateWithPhoto() {
        // A directory landscapeId is searched for photo.jpg; if the file is missing or the id is
        // not a directory, the photo Uri is null.
        val photoUri = if (UrlContent.isDirectory(landscapeId)) {
            val dir = Uri.parse(landscapeId)
            val file = UrlContent.findFileInContentUrl(dir, "photo.jpg")
            file?.uri
        }
        else {
            null
        }
        // Progress is reset to 0 along with the new photo and texts.
        viewState.value = ViewState(photoUri, waitMessage, disclaimer, 0)
    }

    private fun onTaskFinishEvent(e: Event?) {
        // Events that are not TaskEvents are ignored, and the cast relies on only
        // SkyMaskInferenceServerTask instances being subscribed, as subscribeToTask does.
        val finishEvent = e as? TaskEvent ?: return
        val task = finishEvent.task as SkyMaskInferenceServerTask
        task.onProgressSignal.removeListener(progressListener)
        // On failure only the sky_not_found code ends the step with done(); any other failure
        // returns without it.
        if (!task.isSuccess) {
            val errorCode = task.inferenceTaskStatus?.errorCode
            if (errorCode == "sky_not_found") {
                done()
            }
            return
        }
        done()
    }

    private fun onTaskProgressEvent(e: Event?) {
        val progressEvent = e as? TaskEvent ?: return
        // Percent is units over totalUnits times 100, truncated by toInt, so 3 of 8 gives 37.5 and
        // is stored as 37; a totalUnits of 0 gives a non-finite float before toInt.
        val progress = (progressEvent.units.toFloat() / progressEvent.totalUnits.toFloat()) * 100
        viewState.value = viewState.value.copy(progress = progress.toInt())
    }
    
    override fun beforeOpenView(landscapeId: String, photo: ImageData, secondPhoto: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit) {
        super.beforeOpenView(landscapeId, photo, secondPhoto, callback)
        // Routes the wizard result through deferCallback, so a result produced while paused waits
        // for resumeUpdates.
        _callback = { transitionIntent: WizardResult.Action, imageData: ImageData? ->
            deferCallback(callback, transitionIntent, imageData)
        }
    }

    override fun finish() {
        // A finish while paused is only recorded; resumeUpdates performs it.
        if (paused) {
            finishPending = true
            return
        }
        super.finish()
    }

    fun startLoading() {
        Logger.log("AndroidCalveDorViewModel.onViewCreated()")
        attach()

        // Content Uris are resolved through updateViewStateWithPhoto; any other landscapeId is
        // used as a path prefix with /photo.jpg appended.
        if (landscapeId.startsWith("content")) {
            updateViewStateWithPhoto()
        } else {
            viewState.value = ViewState(Uri.parse("$landscapeId/photo.jpg"), waitMessage, disclaimer, 0)
        }

    }

    fun logAndFinish() {
        Logger.log("MelvaDex.Wizard", "AndroidCalveDorViewModel.onViewCreated()")
        done()
    }

    fun pauseUpdates() {
        this.paused = true
    }

    fun resumeUpdates() {
        this.paused = false
        // The pending callback runs before any deferred finish, and both are cleared so each runs
        // at most once per pause.
        pendingCallback?.invoke()
        pendingCallback = null
        if (finishPending) {
            finish()
        }
        finishPending = false
    }

    /**
     * Immutable snapshot; progress updates replace it with a copy so listeners see a new value.
     */
    data class ViewState(val photoUri: Uri?, val waitMessage: String, val disclaimer: String, val progress: Int)

    /**
     * One-off events, dispatched through errorEvents rather than kept in viewState.
     */
    sealed class ViewEvent {
        data class ShowTaskError(val message: String?) : ViewEvent()
    }
}

/*
 * Holds the state for a wizard step that offers to replace a photo's sky with live weather. If no
 * mask was supplied, it runs a server task that builds a sky mask from the photo bytes.
 * beforeOpenView must run first, because attach reads photo and currentMask and the action methods
 * call the callback it stores. Task errors are kept in lastTaskEvent and lastTaskError and pause
 * the repeater whose action is retry. goBack, done and onSkip each report through the callback and
 * then run finish.
 */
package yo.lib.mp.window.edit

import image.ImageData
import window.WizardResult
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import core.AutoRepeater
import core.Log
import i18n.Localizer
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class CalveDorViewModel : ViewModel() {
    lateinit var landscapeId: String

    lateinit var photo: ImageData
        private set

    var currentMask: ImageData? = null

    var isFinished: Boolean = false

    val onInferenceTaskStart = MotionSignal<SkyMaskInferenceServerTask>()

    val originalPhotoImageId = "paris"
    val resultMp4VideoName = "paris_scroll"

    var inferenceTask: SkyMaskInferenceServerTask? = null

    var onFinish: (() -> Unit)? = null

    var lastTaskEvent: TaskEvent? = null

    var lastTaskError = ObservableValue<RsError?>(null)

    protected lateinit var _callback: (WizardResult.Action, ImageData?) -> Unit
    val callback: (WizardResult.Action, ImageData?) -> Unit get() = _callback

    /**
     * Sets every lateinit field that attach and the action methods read, so it must be called
     * before either.
     */
    open fun beforeOpenView(landscapeId: String, photo: ImageData, currentMask: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        _callback = callback
    }

    var onChange: (() -> Unit)? = null

    val title: String get() {
        return Localizer.get("New landscape") + " - " + Localizer.get("Sky")
    }

    val header: String get() = Localizer.get("Do you want the sky to reflect the weather?")

    val message: String get() = Localizer.get("YoWindow will cut out the sky from the picture to display the actual weather instead")

    val disclaimer: String get() {
        return Localizer.get("Your photo will be sent to YoWindow server to detect the sky.") + " " +
            Localizer.get("The photo will NOT be kept on the server.");
    }

    var autoRepeater: AutoRepeater? = null

    val waitMessage : String get() { return Localizer.get("Detecting the sky on the image") + "..."}

    fun attach() {
        // A mask passed into beforeOpenView skips the server request entirely.
        if (currentMask == null) asyncLoadPhotoMask()
    }

    fun detach() {
        inferenceTask?.cancel()
    }

    private fun asyncLoadPhotoMask() {
        Log.i("MelvaDex.Wizard", "asyncLoadPhotoMask")
        lastTaskEvent = null
        lastTaskError.value = null
        // Disposes the repeater from any earlier load so only one repeater ever drives retry.
        autoRepeater?.dispose()

        autoRepeater = AutoRepeater { retry() }

        val task = SkyMaskInferenceServerTask(photo.bytes)
        inferenceTask = task

        task.onStartSignal.add { onInferenceTaskStart.dispatch(task) }
        task.onErrorSignal.add(this::onInferenceTaskError)
        // The finish handler is added with once, unlike the start and error handlers.
        task.onFinishSignal.once(this::onInferenceTaskFinish)
        task.start()
    }

    private fun onInferenceTaskError(e: Event) {
        e as TaskEvent
        e.markFinishHandled()
        lastTaskEvent = e
        lastTaskError.value = e.task.error

        // Pausing the repeater leaves it in place, so retry stays reachable while lastTaskEvent
        // holds the failed event.
        autoRepeater?.pause()
    }

    private fun onInferenceTaskFinish(e: Event) {
        e as TaskEvent
        val task = e.task as SkyMaskInferenceServerTask
        Log.i("MelvaDex.Wizard", "onInferenceTaskFinish: ok=${task.isSuccess}")
        lastTaskError.value = null
        task.onErrorSignal.remove(this::onInferenceTaskError)
        task.onFinishSignal.remove(this::onInferenceTaskError)
        inferenceTask = null
        autoRepeater?.stop()
        // If the task produced no mask bytes, currentMask becomes null, and a later done() then
        // reports DONE with no mask, the same as onSkip.
        currentMask = task.maskByteArray?.let { ImageData(it, -1, -1) }
    }

    fun retry() {
        // lastTaskEvent is cleared when each load starts, so calling retry before any error has
        // been recorded throws here.
        val callback = checkNotNull(lastTaskEvent).errorRetryCallback
        callback?.onRetry(true, true)
    }

    fun goBack() {
        Log.i("MelvaDex.Wizard", "goBack()")
        callback.invoke(WizardResult.Action.BACK, null)
        finish()
    }

    fun done() {
        Log.i("MelvaDex.Wizard", "done(), mask=${currentMask}")
        callback.invoke(WizardResult.Action.DONE, currentMask)
        finish()
    }

    fun onSkip() {
        Log.i("MelvaDex.Wizard", "onSkip()")
        // Unlike done, this always sends a null mask, even when one was already detected.
        callback.invoke(WizardResult.Action.DONE, null)
        finish()
    }

    /**
     * Does not cancel a running inference task; only detach does that.
     */
    protected open fun finish() {
        isFinished = true
        Log.i("MelvaDex.Wizard", "finish()")
        onFinish?.let { it() }
    }

    override fun onDispose() {
    }

    companion object {
        const val MAX_INFERENCE_PHOTO_WIDTH = 1920
    }
}

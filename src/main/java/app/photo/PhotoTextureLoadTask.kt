/*
 * Wraps PhotoMasker in a texture task: doInit and doRetry start a coroutine that runs load(). An
 * error from the masker is posted through threadController and ends the task with a localized
 * message. On success, doFinish uploads the masker's photo bitmap into the texture and stores the
 * sample size as its alignment. Factory builds tasks for one texture and view and copies its
 * callback and flags onto each new task's masker.
 */
package app.photo

import graphics.RsBitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.TaskEvent
import core.DebugFlags
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(
    texture: MpTexture,
    landscapeViewInfo: LandscapeViewInfo
) : TextureTask() {
    /**
     * Public so that Factory can configure the masker before the task starts.
     */
    val photoMasker = PhotoMasker(landscapeViewInfo)

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.name = name
        userCanRetryAfterError = true
    }

    private fun runLoad(task: PhotoTextureLoadTask) {
        task.loadPhoto()
    }

    private fun runRetry(task: PhotoTextureLoadTask) {
        task.loadPhoto()
    }

    private fun loadPhoto() {
        this.photoMasker.load()
        val error = this.photoMasker.getError()
        if (error != null) {
            postError(error)
        }
    }

    /**
     * finishWithError runs through threadController.post rather than directly on the loading
     * coroutine.
     */
    private fun postError(rsError: RsError) {
        threadController.post { finishWithError(this, rsError) }
    }

    private fun finishWithError(
        task: PhotoTextureLoadTask,
        rsError: RsError
    ) {
        DebugFlags.pendingCount = DebugFlags.pendingCount - 1L
        // The error id must be non-null. The shown message is localized, and the masker's message
        // is kept as details.
        val id = rsError.id ?: throw IllegalStateException("Required value was null.")
        val message = Localizer.translate("Landscape load error")
        val details = rsError.message
        task.errorFinish(RsError(id, message, details))
    }


    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // A cancelled task decrements the pending counter and frees the masker's bitmaps only if
        // it has already finished.
        if (isCancelled) {
            DebugFlags.pendingCount = DebugFlags.pendingCount - 1L
            if (isFinished) {
                photoMasker.release()
            }
            return
        }
        if (!isSuccess) {
            return
        }
        val texture = this.texture as MpTexture
        texture.uploadBitmap(photoMasker.getPhotoBitmap())
        texture.alignment = photoMasker.getSampleSize()
    }

    override protected fun doInit() {
        // Must be entered on the GL thread, while the loading itself runs in a coroutine.
        requireTexture().textureManager.renderer.checkGlThread("PhotoTextureLoadTask.doInit()")
        startNewCoroutineTask { runLoad(this) }
    }

    override protected fun doRetry(restart: Boolean) {
        startNewCoroutineTask { runRetry(this) }
    }

    class Factory(
        private val texture: MpTexture,
        private val landscapeViewInfo: LandscapeViewInfo
    ) : TextureTask.TextureTaskFactory() {
        private var onLoaded: ((RsBitmap) -> Unit)? = null
        private var keepMaskCopy = false
        private var clearPixels = false

        /**
         * Each task gets the factory's current options, so later setter calls affect only tasks
         * created afterwards.
         */
        override fun create(): TextureTask {
            val task = PhotoTextureLoadTask(texture, landscapeViewInfo)
            val masker = task.photoMasker
            masker.setOnLoaded(onLoaded)
            masker.setClearPixels(clearPixels)
            masker.setKeepMaskCopy(keepMaskCopy)
            return task
        }

        fun setOnLoaded(callback: ((RsBitmap) -> Unit)?) {
            this.onLoaded = callback
        }

        fun setClearPixels(value: Boolean) {
            this.clearPixels = value
        }

        fun setKeepMaskCopy(value: Boolean) {
            this.keepMaskCopy = value
        }
    }

    companion object {
    }
}

/*
 * Reads one image file of a landscape on a coroutine, decodes it into a bitmap and, once the task
 * finishes successfully, uploads that bitmap to the texture it was given. The factory carries the
 * level, and each task it creates gets the level held at that moment.
 */
package app.photo

import graphics.RsBitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads one image file of a landscape into a texture; level 1 keeps one luminance byte a pixel
 * (masks).
 */
class LandscapeTextureLoadTask(
    texture: MpTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String,
    private val level: Int
) : TextureTask() {
    private var bitmap: RsBitmap? = null

    init {
        this.texture = texture
        name = "LandscapeTextureLoadTask, file=$fileName"
    }

    private fun load() {
        val reader = LandscapeFileReader(landscapeInfo)
        // The reader is closed in finally, even when readFile throws.
        val bytes = try { reader.readFile(fileName) } finally { reader.close() }
        // A missing file ends the task with an error, so doFinish skips the upload.
        if (bytes == null) {
            errorFinishThreadSafe(RsError("loadError", "File is not read: $fileName"))
            return
        }
        val decoded = RsBitmap()
        decoded.decode(bytes)
        // Level 1 turns the decoded image into grayscale; any other level keeps it as decoded.
        bitmap = if (level == 1) decoded.toGrayscale(0) else decoded
    }

    override fun doInit() {
        startNewCoroutineTask { load() }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // The upload happens only on success, after load has set the bitmap.
        if (!isSuccess) return
        requireTexture().uploadBitmap(bitmap)
    }

    class LandscapeTextureFactory(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : TextureTask.TextureTaskFactory() {
        /**
         * Set before create is called; each task keeps the value it was built with.
         */
        var level = 0

        override fun create(): TextureTask = LandscapeTextureLoadTask(texture, landscapeInfo, fileName, level)
    }
}

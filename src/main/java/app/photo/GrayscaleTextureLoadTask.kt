/*
 * Loads one landscape photo and turns it into a grayscale texture. doInit and doRetry both call
 * startLoading, which starts manualTask and runs decodePhoto through startNewCoroutineTask.
 * decodePhoto reads the bytes with a LandscapeFileReader and decodes them at a sample size that
 * doubles after each failed attempt, keeping a grayscale bitmap. Results return through
 * threadController.post: scheduleCompletion marks manualTask done, and reportError finishes with
 * an error. doFinish then uploads the stored bitmap, so grayscaleBitmap and sampleSize carry state
 * from decoding to finishing.
 */
package app.photo

import app.services.CrashlyticsFacade
import graphics.RsBitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.TaskEvent
import core.DebugFlags
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Reads photo from storage, decodes it to a grayscale bitmap and uploads the bitmap to the texture.
 */
class GrayscaleTextureLoadTask(
    private val bitmapTexture: MpTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String
) : TextureTask() {
    private var quality2 = 0
    private var grayscaleBitmap: RsBitmap? = null
    private var sampleSize = 0
    /**
     * Holds the bitmap of the current decode attempt only; the finally block in decodePhoto
     * recycles it after every attempt.
     */
    private var loadedBitmap: RsBitmap? = null

    /**
     * Marked done only after a grayscale bitmap exists, in scheduleCompletion.
     */
    private val manualTask = EmptyTask()
    private var photoFileReader: LandscapeFileReader? = null

    init {
        texture = bitmapTexture
        name = "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/${fileName}"
        manualTask.name = "manual for $name"
        bitmapTexture.name = name
        // A retry runs doRetry, which repeats the whole load, including a fresh sample size.
        userCanRetryAfterError = true
    }

    private fun startLoading() {
        add(manualTask)
        manualTask.start()
        startNewCoroutineTask {
            decodePhoto()
        }
    }

    private fun decodePhoto() {
        val landscapeId = this.landscapeInfo.id
            ?: throw IllegalStateException("Required value was null.")
        try {
            photoFileReader = LandscapeFileReader(landscapeInfo)
        } catch (e: RsError) {
            reportError(e.message)
            return
        }
        // hasFile answers true for content, asset and zip sources, so for those a missing entry
        // shows up only as a null from readFile.
        if (!photoFileReader!!.hasFile(fileName)) {
            photoFileReader?.close()
            reportError("File not found, name=$fileName")
            return
        }
        val photoByteArray = photoFileReader!!.readFile(fileName)
        if (photoByteArray == null) {
            photoFileReader?.close()
            reportError("Error reading photo, name=$fileName")
            return
        }
        // Each failed attempt doubles the size. Starting from 4, the tries use 4, 8 and 16; the
        // next value, 32, leaves the loop and fails the task.
        sampleSize = SampleSizeCalculator.computeSampleSize(photoByteArray)
        while (sampleSize <= 16) {
            try {
                val bitmap = decodeBitmap(photoByteArray)
                this.loadedBitmap = bitmap

                if (bitmap == null) {
                    val reporter = CrashlyticsFacade.reporter
                    reporter.setString("landscapeId", landscapeId)
                    reporter.setString("fileName", fileName)
                    reporter.recordException(IllegalStateException("Can't load landscape image"))
                    reportError("Can't load landscape")
                    return
                }
                // The decoded bitmap is unusable once recycled, so the failure is reported
                // together with the task's cancelled and disposed flags.
                if (bitmap.isRecycled) {
                    val reporter = CrashlyticsFacade.reporter
                    reporter.setString("landscapeId", landscapeId)
                    reporter.setBoolean("cancelled", isCancelled)
                    reporter.setBoolean("disposed", isDisposed)
                    reporter.recordException(IllegalStateException("Bitmap recycled"))
                    reportError("Bitmap recycled")
                    return
                }
                // The result must be a bitmap other than the decoded one, because the finally
                // block recycles loadedBitmap.
                grayscaleBitmap = if (bitmap.format == 5) {
                    bitmap.copy()
                } else {
                    bitmap.toGrayscale(0)
                }
                break
            } catch (e: RsError) {
                // An outOfMemory error is not reported, so the loop tries again at double the
                // sample size.
                if (e.id != "outOfMemory") {
                    reportError(e.message)
                }
                // continues
            } finally {
                // Runs on success and on every early return too, so the decoded bitmap never
                // outlives its attempt.
                releaseLoadedBitmap()
            }
            sampleSize *= 2
        }
        // Reached only when no attempt up to sample size 16 succeeded.
        if (sampleSize > 16) {
            reportError("Sample size greater than 16")
            return
        }

        scheduleCompletion()
    }

    private fun reportError(errorMessage: String?) {
        // Runs on threadController. If the task is already cancelled or has an error, it only
        // frees the bitmaps, so repeated reports cannot finish the task twice.
        threadController.post {
            if (isCancelled || error != null) {
                releaseGrayscaleBitmap()
                releaseLoadedBitmap()
                return@post
            }
            // DebugFlags.counter is decremented only on the two paths that actually finish: error
            // here, or completion in scheduleCompletion.
            DebugFlags.counter = DebugFlags.counter - 1
            errorFinish(RsError("error", Localizer.translate("Landscape load error"), errorMessage))
        }
    }

    private fun scheduleCompletion() {
        // When the controller is disposed nothing can be posted, so the finished bitmap is freed
        // here instead.
        if (threadController.isDisposed) {
            releaseGrayscaleBitmap()
            return
        }
        threadController.post {
            if (isCancelled || error != null) {
                releaseGrayscaleBitmap()
                releaseLoadedBitmap()
                return@post
            }
            DebugFlags.counter = DebugFlags.counter - 1
            manualTask.done()
        }
    }

    /**
     * May throw RsError
     */
    private fun decodeBitmap(photoByteArray: ByteArray): RsBitmap? {
        var bitmap: RsBitmap? = null
        try {
            bitmap = RsBitmap()
            bitmap.decode(photoByteArray)
            // Shrinks both sides by sampleSize: a 4000x3000 photo at sample size 2 becomes
            // 2000x1500.
            bitmap.resize(bitmap.width / sampleSize, bitmap.height / sampleSize, 0)
        } catch (e: RsError) {
            // A null bitmap means the constructor itself failed. Any error other than outOfMemory
            // is rethrown as is, while outOfMemory is first recorded with the landscape id.
            if (bitmap == null || e.id != "outOfMemory") {
                bitmap?.recycle()
                throw e
            }
            bitmap.recycle()
            CrashlyticsFacade.reporter.setString("landscapeId", landscapeInfo.id)
            CrashlyticsFacade.reporter.recordException(e)
            throw e
        } finally {
            // Closes the reader after every attempt. Retries need only the byte array already
            // read.
            photoFileReader?.close()
        }
        return bitmap
    }

    private fun releaseLoadedBitmap() {
        loadedBitmap?.recycle()
        loadedBitmap = null
    }

    private fun releaseGrayscaleBitmap() {
        grayscaleBitmap?.recycle()
        grayscaleBitmap = null
    }


    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // The upload happens only for a successful, uncancelled load that left a grayscale bitmap.
        if (isCancelled || error != null || grayscaleBitmap == null) return
        val grayscaleBitmap = grayscaleBitmap ?: throw IllegalStateException("Required value was null.")
        bitmapTexture.uploadBitmap(grayscaleBitmap)

        // The texture's alignment is set to the sample size the photo was decoded with.
        bitmapTexture.alignment = sampleSize
        // Cleared so that a later releaseGrayscaleBitmap cannot recycle the bitmap handed to the
        // texture.
        this.grayscaleBitmap = null
    }

    override fun doInit() {
        // With a disposed controller no result could be posted back, so the task is cancelled
        // before any loading starts.
        if (threadController.isDisposed) {
            CrashlyticsFacade.reporter.recordException(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
            return
        }
        startLoading()
    }

    override fun doRetry(isRetry: Boolean) {
        startLoading()
    }

    fun setQuality2(quality: Int) {
        quality2 = quality
    }

    class Factory(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : TextureTask.TextureTaskFactory() {
        private var quality = 0

        /**
         * Each created task receives the quality last set through setQuality.
         */
        override fun create(): TextureTask {
            val task = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.setQuality2(quality)
            return task
        }

        fun setQuality(newQuality: Int) {
            quality = newQuality
        }
    }
}

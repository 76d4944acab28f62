/*
 * Loads the textures of a photo landscape view as one composite task. It queues file downloads for
 * remote landscapes, then the photo, then whichever depth, parallax and water mask textures the
 * view manifest lists. doStart creates each texture and queues its load task in that order.
 * doFinish either disposes everything after cancellation or error, or derives the scale, the
 * grayscale sky mask and the water mask bounds. The loaded textures are then created from their
 * data on the renderer's thread.
 */
package app.photo

import app.photo.LandscapeTextureLoadTask.LandscapeTextureFactory
import android.app.WallpaperColors
import graphics.RsBitmap
import graphics.RsBitmapConverter
import build.BuildFlags
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import platform.LogHistory
import core.Platform
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * Loads textures from photo landscape.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : Task3() {
    /**
     * Kept so doFinish can read its photo masker and either cancel the task or release the masker.
     */
    private var photoTask: PhotoTextureLoadTask? = null
    var depthTexture: MpTexture? = null
        private set
    private var parallaxLoadTask: TextureTask? = null
    var photoTexture: MpTexture? = null
        private set
    var parallaxTexture: MpTexture? = null
        private set
    var waterMaskTexture: MpTexture? = null
        private set
    var photoMask: RsBitmap? = null
        private set
    /**
     * Set in doFinish to the inverse of the photo texture's pixel ratio.
     */
    var scale = 1f
        private set
    /**
     * Read when the photo finishes loading, and copied into the photo task's isReady in doStart,
     * so set it before this task starts.
     */
    private var useMipmaps = false


    init {
        // Fails at construction when the view has no landscape; doStart checks the same condition
        // again.
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")

        name = "PhotoLoadTask(), landscape.id=${landscapeView.landscapeViewInfo.landscapeInfo.id}"
    }

    /**
     * Calculates mask bounds.
     */
    fun computeMaskRect(mask: RsBitmap): Rect2 {
        // Reads one byte per pixel in row-major order at row * width + col; any nonzero byte
        // counts as inside the mask.
        val data = mask.data() ?: throw IllegalStateException("Required value was null.")
        // Each edge keeps its default (top 0, bottom 1, left 0, right 1) when no nonzero byte is
        // found, so an all-zero mask gives the full unit rect.
        var done = false
        var top = 0f
        var bottom = 1f
        var left = 0f
        var right = 1f
        for (row in 0..<mask.height) {
            for (col in 0..<mask.width) {
                if (data[row * mask.width + col] == 0.toByte()) continue
                // Edges are divided by height - 1 and width - 1, so the last row or column maps to
                // 1.
                top = row / ((mask.height - 1).toFloat())
                done = true
                break
            }
            if (done) break
        }
        done = false
        for (row in mask.height - 1 downTo 0) {
            for (col in 0..<mask.width) {
                if (data[row * mask.width + col] == 0.toByte()) continue
                bottom = row / ((mask.height - 1).toFloat())
                done = true
                break
            }
            if (done) break
        }
        done = false
        for (col in 0..<mask.width) {
            for (row in 0..<mask.height) {
                if (data[row * mask.width + col] == 0.toByte()) continue
                left = col / ((mask.width - 1).toFloat())
                done = true
                break
            }
            if (done) break
        }
        done = false
        for (col in mask.width - 1 downTo 0) {
            for (row in 0..<mask.height) {
                if (data[row * mask.width + col] == 0.toByte()) continue
                right = col / ((mask.width - 1).toFloat())
                done = true
                break
            }
            if (done) break
        }
        // Example: a 5 by 5 mask set only in rows 1 to 3 and columns 2 to 4 gives top 0.25, bottom
        // 0.75, left 0.5 and right 1, so Rect2(0.5, 0.25, 0.5, 0.5).
        val rect = Rect2(left, top, right - left, bottom - top)
        return rect
    }

    fun setUseMipmaps(value: Boolean) {
        useMipmaps = value
    }

    override fun doFinish(e: TaskEvent) {
        // Throws if doStart never assigned photoTask.
        val photoTask = checkNotNull(photoTask)
        super.doFinish(e)
        // On cancellation or error, every texture made in doStart is disposed and its field
        // cleared, so callers see nulls rather than partial results.
        if (isCancelled || error != null) {
            if (photoTexture != null) {
                photoTexture!!.dispose()
                photoTexture = null
            }
            if (depthTexture != null) {
                depthTexture!!.dispose()
                depthTexture = null
            }
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
                parallaxTexture = null
            }
            if (waterMaskTexture != null) {
                waterMaskTexture!!.dispose()
                waterMaskTexture = null
            }
            // A photo task that is still running is cancelled; a stopped one has its masker
            // released and the reference dropped.
            if (photoTask.isRunning) {
                photoTask.cancel()
            } else {
                photoTask.photoMasker.release()
                this.photoTask = null
            }
            return
        }
        // When the parallax load failed but this task did not, only the parallax texture is
        // dropped and the other textures are kept.
        if (parallaxLoadTask?.error != null) {
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
                parallaxTexture = null
            }
        }
        val photoTexture = checkNotNull(photoTexture)
        // For example, a pixel ratio of 2 gives a scale of 0.5.
        scale = 1f / photoTexture.getPixelRatio()
        // The sky mask is read a byte a pixel (the horizon found in it, the depth at a point).
        photoMask = photoTask.photoMasker.getMaskBitmap()?.toGrayscale(0)
        if (waterMaskTexture != null) {
            val bitmap: RsBitmap? = waterMaskTexture!!.sourceBitmap
            if (bitmap != null) {
                val water = landscapeView.landscapeViewInfo.water ?: throw IllegalStateException("Required value was null.")
                // The water mask bounds are computed only when the view info has none yet, and
                // kept after that.
                if (water.maskRect == null) {
                    water.maskRect = computeMaskRect(bitmap)
                }
            }
        }
        if (useMipmaps) photoTexture.invalidateMipmaps()
        // Creating the textures from their data is posted to the renderer's thread controller,
        // after the mipmaps are marked for rebuild when enabled.
        photoTexture.textureManager.renderer.threadController.post {
            disposeTextures(photoTexture)
        }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }
        val info: LandscapeInfo = landscapeView.landscapeViewInfo.landscapeInfo
        // A landscape that does not come from a content URL needs a local path; the error text
        // includes the info and the log history.
        if (!info.isContentUrl && info.localPath == null) {
            val url = info.id
            val log = LogHistory.text
            val text = """
    myLandscapeInfo.localPath missing, url=$url, myLandscapeInfo...
    $info, log...
    $log
""".trimIndent()
            throw RuntimeException(text)
        }

        val url = info.id
        var lvi: LandscapeViewInfo = landscapeView.landscapeViewInfo
        val manifest: LandscapeViewManifest = lvi.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val water = manifest.water
        // Remote ids get a download step queued first. It is built lazily on the platform thread
        // and returns an empty list if this task has already finished by then.
        if (url.startsWith("http") || url.startsWith("https")) {
            val loadTask: Task2 = TargetTask(Platform.getThreadController(), object : TaskBuilder {
                override fun build(): Task2 {
                    val list = Task3()
                    if (isFinished) return list
                    list.add(
                        landscapeView.createLandscapeFileTask(
                            "mask.png"
                        )
                    )
                    list.add(
                        landscapeView.createLandscapeFileTask(
                            "photo.jpg"
                        )
                    )
                    if (depthInfo != null) {
                        list.add(
                            landscapeView.createLandscapeFileTask(
                                "depth_map.jpg"
                            )
                        )
                    }
                    if (parallaxInfo != null) {
                        // The parallax and water mask downloads are added with the flag true,
                        // matching how their texture loads are added further down.
                        list.add(
                            landscapeView.createLandscapeFileTask(
                                "parallax_map.jpg"
                            ), true
                        )
                    }
                    if (water != null) {
                        list.add(
                            landscapeView.createLandscapeFileTask(
                                "water_mask.png"
                            ), true
                        )
                    }
                    return list
                }
            })
            loadTask.name = "PhotoLoadTask.filesDownloadTask"
            this.add(loadTask, false, "successive")
        }
        val landscapeName: String? = info.manifest.name
        run {
            val photoTexture = MpTexture(landscapeView.renderer.textureManager, 2)
            val factory = PhotoTextureLoadTask.Factory(photoTexture, lvi)
            factory.setOnLoaded {
                // Mipmaps are rebuilt here only when the build supports them, they were requested
                // and the SDK level is at least 27.
                if (BuildFlags.isMipmapSupported() && useMipmaps && BuildFlags.sdkInt() >= 27) {
                    photoTexture.invalidateMipmaps()
                }
                // The photo's colours are the landscape's wallpaper colours (WallpaperColors needs
                // API 27); they are extracted here, off the landscape's thread.
                if (BuildFlags.sdkInt() >= 27) {
                    val bitmap = checkNotNull(RsBitmapConverter.toBitmap(it))
                    photoTexture.params.colors = WallpaperColors.fromBitmap(bitmap)
                    // The platform bitmap is made only to extract the colours and is recycled
                    // right after.
                    bitmap.recycle()
                }
            }
            factory.setClearPixels(true)
            factory.setKeepMaskCopy(true)
            photoTexture.textureSource = factory
            val materialLoadTask = factory.create() as PhotoTextureLoadTask
            materialLoadTask.isReady =useMipmaps
            photoTask = materialLoadTask
            photoTexture.name = "photo, landscape.name=" + landscapeName
            // Added before the depth, parallax and water loads, so the photo loads right after any
            // downloads.
            this.add(materialLoadTask, false, "successive")
            this.photoTexture = photoTexture
        }
        var loadTask: TextureTask
        var factory: LandscapeTextureFactory
        var texture: MpTexture
        if (depthInfo != null) {
            // View-specific files carry the view id as a prefix: an id of "a" gives
            // "a_depth_map.jpg", and a null id gives "depth_map.jpg".
            val file = lvi.id?.let { it + "_depth_map.jpg" } ?: "depth_map.jpg"
            texture = MpTexture(landscapeView.renderer.textureManager, 2)
            factory = LandscapeTextureFactory(texture, info, file)
            loadTask = factory.create()
            this.add(loadTask, false, "successive")
            texture.textureSource = factory
            texture.name = "depth, landscape.name=" + landscapeName
            this.depthTexture = texture
        }
        if (parallaxInfo != null) {
            val file = lvi.id?.let { it + "_parallax_map.jpg" } ?: "parallax_map.jpg"
            texture = MpTexture(landscapeView.renderer.textureManager, 2)
            factory = LandscapeTextureFactory(texture, info, file)
            loadTask = factory.create()
            parallaxLoadTask = loadTask
            // Kept so doFinish can tell a parallax failure apart from a failure of the whole task.
            this.add(loadTask, true, "successive")
            texture.textureSource = factory
            texture.name = "parallax, landscape.name=" + landscapeName
            this.parallaxTexture = texture
        }
        if (water != null) {
            val file = lvi.id?.let { it + "_water_mask.png" } ?: "water_mask.png"
            texture = MpTexture(landscapeView.renderer.textureManager, 2)
            factory = LandscapeTextureFactory(texture, info, file)
            // Of the three factories, only the water mask factory sets level to 1.
            factory.level = 1
            loadTask = factory.create()
            this.add(loadTask, true, "successive")
            texture.textureSource = factory
            texture.name = "water mask, landscape.name=" + landscapeName
            this.waterMaskTexture = texture
        }
    }

    private fun disposeTextures(texture: MpTexture) {
        // Nothing is created if the photo texture was disposed before this posted call ran;
        // otherwise each existing texture is created from its loaded data.
        if (texture.isDisposed) return
        texture.createFromData()
        if (depthTexture != null) {
            depthTexture!!.createFromData()
        }
        if (parallaxTexture != null) {
            parallaxTexture!!.createFromData()
        }
        if (waterMaskTexture != null) {
            waterMaskTexture!!.createFromData()
        }
    }
}

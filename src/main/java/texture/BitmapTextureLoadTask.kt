/*
 * Loads a bitmap from a packaged resource or from a path through a BitmapRequestLoadTask, then
 * turns it into a texture. doStart picks and starts the request, and onBitmapLoaded takes its
 * result. A failed request finishes this task with the request's error. Otherwise the upload is
 * posted to the renderer's thread, where the task is completed.
 */
package texture

import app.bitmap.BitmapRequestLoadTask
import core.AppHolder
import resources.ResourceXmlLocator
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import xml.XmlLocator

/**
 * Loads an image (an asset or file path, or a packaged resource) and uploads it on the renderer's
 * thread; a texture given up front is filled in place, else a new one is made.
 */
class BitmapTextureLoadTask : MpBitmapTextureLoadTask {
    private val renderer: MpPixiRenderer
    private var path: String? = null
    private var locator: XmlLocator? = null

    constructor(renderer: MpPixiRenderer, path: String, texture: MpTexture?) : super() {
        this.renderer = renderer
        this.path = path
        setTexture(texture)
        name = "BitmapTextureLoadTask, path=$path"
    }

    constructor(renderer: MpPixiRenderer, locator: XmlLocator, texture: MpTexture?) : super() {
        this.renderer = renderer
        this.locator = locator
        setTexture(texture)
        name = "BitmapTextureLoadTask, locator=$locator"
    }

    override fun doStart() {
        val locator = locator
        val request = when {
            locator is ResourceXmlLocator -> BitmapRequestLoadTask(locator.context, locator.resId, "BitmapTextureLoadTask")
            // Any locator other than a ResourceXmlLocator fails the task at once, and no request
            // is started.
            locator != null -> {
                errorFinish(RsError("error", "Unsupported locator $locator"))
                return
            }
            else -> BitmapRequestLoadTask(AppHolder.context(), checkNotNull(path), "BitmapTextureLoadTask")
        }
        // The callback is set before start() so that a request finishing during start() still
        // reports back.
        request.onFinishCallbackFun = { onBitmapLoaded(request) }
        request.start()
    }

    private fun onBitmapLoaded(request: BitmapRequestLoadTask) {
        // A task cancelled while the bitmap loaded drops the result without finishing again.
        if (isCancelled) return
        val error = request.error
        if (error != null) {
            errorFinish(error)
            return
        }
        val bitmap = checkNotNull(request.bitmap)
        renderer.threadController.post {
            // Checked again because a cancel can land between posting and running on the renderer
            // thread.
            if (isCancelled) return@post
            val texture = getTexture() ?: MpTexture(renderer.textureManager, 0)
            texture.uploadBitmap(bitmap)
            texture.createFromData()
            setTexture(texture)
            (this as TextureTask).texture = texture
            setBitmap(bitmap)
            setLoaded(true)
            // done() comes last, so listeners find the texture, bitmap and loaded flag already
            // set.
            done()
        }
    }
}

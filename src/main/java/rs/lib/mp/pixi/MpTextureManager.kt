package rs.lib.mp.pixi

import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import texture.BitmapTextureLoadTask

/**
 * Keeps the textures of one renderer and the GPU memory they hold.
 */
class MpTextureManager(val renderer: MpPixiRenderer) {
    val textures = ArrayList<MpTexture>()

    /**
     * Bytes of GPU memory held by the uploaded textures.
     */
    var reloadedCount = 0

    /**
     * The task that loads textures now; [onLoaderStart] tells when one starts.
     */
    var loader: Task2? = null
    val onLoaderStart = Signal()

    fun registerTexture(texture: MpTexture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun registerTexture2(texture: MpTexture) {
        registerTexture(texture)
    }

    fun unregisterTexture(texture: MpTexture) {
        textures.remove(texture)
    }

    fun isRegistered(texture: MpTexture): Boolean = textures.contains(texture)

    /**
     * A task that loads the image at path into a new texture with the given flags.
     */
    fun createTextureLoadTask(renderer: MpPixiRenderer, path: String, flags: Int): MpBitmapTextureLoadTask {
        return BitmapTextureLoadTask(renderer, path, MpTexture(this, flags))
    }

    /**
     * Starts loading the image at path into a new texture; [priority] orders it among the loads.
     */
    fun loadTexture(renderer: MpPixiRenderer, path: String, priority: Int): TextureTask {
        val task = createTextureLoadTask(renderer, path, 0)
        task.priority = priority
        task.start()
        return task
    }
}

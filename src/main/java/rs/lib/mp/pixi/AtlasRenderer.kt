/*
 * Loads a texture atlas as a composite task: doInit builds mainTask, which holds a bitmap texture
 * task and a binary structure load task, from either a path or a pair of resource locators. When
 * mainTask finishes without error or cancellation, a step posted to the renderer's thread builds
 * the Atlas from the loaded structure and texture. Callers then read it through requireAtlas,
 * getAtlas, atlas or requestAtlas. requestAtlas can also build the atlas early once both subtasks
 * have succeeded. doDispose cancels unfinished subtasks and releases the texture.
 */
package rs.lib.mp.pixi

import fb.DoBitmapTreeResource
import fb.DobTreeLoadTask
import fb.FbDobLoader
import core.Log
import options.BitmapOptions
import file.FilePath
import xml.XmlLocator
import rs.lib.mp.task.Task2
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import textures.TextureAtlas

open class AtlasRenderer: Task3 {

    interface TextureAtlasCallback {
        fun onLoaded(atlas: Atlas?)
    }

    /**
     * Setting a path also renames the task, so log lines show which atlas they belong to.
     */
    var path: String? = null
        set(value) {
            field = value
            name = "TextureAtlasLoadTask, path=$value"
        }
    /**
     * Reset on every doInit; it stays null for any image extension other than "png", and then no
     * texture task is created in the path branch.
     */
    private var pngPath: String? = null
    var textureParams: MpTexture? = null
    var textureOptions: BitmapOptions? = null
    private lateinit var mainTask: Task3
    private var _atlas: Atlas? = null
    val atlas: Atlas?
        get() = _atlas
    private lateinit var textureTask: TextureTask
    private lateinit var binLoadTask: DobTreeLoadTask
    /**
     * Passed to the bitmap texture task as its quality.
     */
    private var priority = 1
    @JvmField
    var atlasIndex = -1
    @JvmField
    var scaleFactor = 1f
    @JvmField
    var sampling = -1
    /**
     * Only the resource-locator branch of doInit passes this on, as the texture task's isLoaded.
     */
    var mipmapEnabled = false
    /**
     * The scale given to the atlas texture once scaling is enabled.
     */
    var textureScale = 1f
    private var isScaleEnabled = false
    /**
     * The least height the atlas texture is allocated with, -1 for the image's own height; the
     * rows below the image stay free to draw into later.
     */
    var minHeight = -1
    private var imageExtension = "png"
    private lateinit var renderer: MpPixiRenderer
    private var pngResourceLocator: XmlLocator? = null
    private var binResourceLocator: XmlLocator? = null

    constructor(renderer: MpPixiRenderer, path: String, priority: Int) {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.priority = priority
        this.path = path
    }

    /**
     * The path stays null here, so the task's name is set only later in doInit, from the png
     * locator.
     */
    constructor(renderer: MpPixiRenderer, pngResourceLocator: XmlLocator, binResourceLocator: XmlLocator, priority: Int) {
        this.renderer = renderer

        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.priority = priority
    }

    override fun doInit() {
        pngPath = null

        val pngResourceLocatorVal = pngResourceLocator

        var path = this.path

        // With nothing to load, no subtasks are created, and the lateinit subtask fields stay
        // uninitialized.
        if (path == null && pngResourceLocatorVal == null) {
            return
        }

        if (renderer.isStarted) {
            cancel()
            return
        }

        mainTask = Task3()
        mainTask.name = "TextureAtlasLoadTask.mainTask"

        // The density folder goes after the first path segment, or at the front when there is no
        // slash: "a/b" becomes "a/<name>/b" and "b" becomes "<name>/b".
        if (atlasIndex != -1) {
            checkNotNull(path)
            val slashIndex = path.indexOf("/")
            var prefix: String? = null
            if (slashIndex != -1) {
                prefix = path.substring(0, slashIndex)
                path = path.substring(slashIndex + 1)
            }
            path = ScreenDensity.instance.names[atlasIndex] + "/" + path
            if (prefix != null) {
                path = "$prefix/$path"
            }
        }

        if (path != null) {
            if (imageExtension == "png") {
                pngPath = path + ".png"
            }

            pngPath?.let {
                val task = BitmapTextureTaskFactory.createTask(renderer, it)
                task.quality = priority
                task.index = sampling
                task.texture = textureParams
                task.count = textureOptions?.count() ?: 0
                textureTask = task
                mainTask.add(task)
            }

            // The structure file shares the image's base path, with ".bin" in place of ".png".
            val binPath = path + ".bin"
            val task = FbDobLoader.createTask(FilePath(binPath), "FbTextureAtlas")

            mainTask.add(task)
            binLoadTask = task
        } else if (pngResourceLocatorVal != null) {
            name = "TextureAtlasLoadTask, pngResourceId=" + pngResourceLocatorVal
            val bitmapTextureTask = BitmapTextureTaskFactory.createTask(renderer, pngResourceLocatorVal)
            bitmapTextureTask.quality = priority
            bitmapTextureTask.index = sampling
            bitmapTextureTask.texture = textureParams
            bitmapTextureTask.count = textureOptions?.count() ?: 0
            bitmapTextureTask.isLoaded = mipmapEnabled
            if (minHeight != -1) {
                // When a minimum height is requested, the task gets textureParams or a fresh
                // MpTexture, so there is a texture object to carry minHeight.
                bitmapTextureTask.setTexture(textureParams ?: MpTexture(renderer.textureManager, 0))
                bitmapTextureTask.getTexture().minHeight = minHeight
            }
            textureTask = bitmapTextureTask
            mainTask.add(bitmapTextureTask)

            // This branch requires the bin locator; checkNotNull throws IllegalStateException when
            // it is absent.
            val resolvedBinResourceLocator = checkNotNull(binResourceLocator)
            val task = FbDobLoader.createTask(resolvedBinResourceLocator, "FbTextureAtlas")
            mainTask.add(task)
            binLoadTask = task
        }

        mainTask.onFinishCallback = mainFinishListener

        add(mainTask)
    }

    /**
     * Cancelled or failed loads return without building an atlas; failures are only logged. On
     * success, glTask is added as a child and marked done only after the atlas is built on the
     * renderer's thread. If the task is cancelled or disposed before that posted step runs, glTask
     * is never marked done.
     */
    private val mainFinishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (mainTask.isCancelled) {
                return
            }
            if (mainTask.error != null) {
                Log.info("TextureAtlasLoadTask error=" + mainTask.error + ", path=" + path)
                return
            }

            val glTask = EmptyTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            add(glTask)

            renderer.threadController.post {
                if (isCancelled) {
                    return@post
                }
                if (isDisposed) {
                    return@post
                }

                // The cast throws ClassCastException if the loader produced anything other than a
                // DoBitmapTreeResource.
                val bdro: DoBitmapTreeResource = binLoadTask.displayObject as DoBitmapTreeResource
                _atlas = createAtlasFromStructure(bdro)
                glTask.done()
            }
        }
    }

    /**
     * Subclasses can override this to return their own Atlas built from the same texture,
     * structure and sample count.
     */
    protected open fun createAtlas(
        texture: MpTexture,
        textureAtlasStructure: TextureAtlas,
        sampleCount: Int
    ): Atlas {
        return Atlas(texture, textureAtlasStructure, sampleCount)
    }

    /**
     * The texture's scale is scaleFactor unless scaling was enabled, in which case textureScale
     * wins. Its name is the path, which is null for locator-built tasks.
     */
    private fun createAtlasFromStructure(textureAtlasStructure: DoBitmapTreeResource): Atlas {
        val texture = textureTask.texture
        texture.priority = atlasIndex
        texture.scale = scaleFactor
        if (isScaleEnabled) {
            texture.scale = textureScale
        }
        texture.name = path
        return createAtlas(texture, textureAtlasStructure.toTextureAtlas(), textureOptions?.count() ?: 0)
    }

    /**
     * A finished task hands over its atlas. Otherwise, if both subtasks already succeeded, the
     * atlas is built right here and binLoadTask is removed, and if either subtask failed the
     * callback gets null. Both lateinit subtasks must exist first, or reading them throws
     * UninitializedPropertyAccessException.
     */
    private fun completeWith(callback: TextureAtlasCallback) {
        if (isSuccess) {
            callback.onLoaded(_atlas)
            return
        }

        if (!binLoadTask.isSuccess) {
            callback.onLoaded(null)
            return
        }

        if (!textureTask.isSuccess) {
            callback.onLoaded(null)
            return
        }

        val dro = binLoadTask.displayObject
        val bdro = dro as DoBitmapTreeResource
        _atlas = createAtlasFromStructure(bdro)
        remove(binLoadTask)
        callback.onLoaded(_atlas)
    }

    /**
     * The built atlas; throws IllegalStateException until it is built.
     */
    @JvmName("getBuiltAtlas")
    fun getAtlas(): Atlas = requireAtlas()

    /**
     * The callback runs at once, on the caller's thread, before this returns.
     */
    fun requestAtlas(callback: TextureAtlasCallback) {
        completeWith(callback)
    }

    /**
     * Throws IllegalStateException while _atlas is still null.
     */
    fun requireAtlas(): Atlas {
        return checkNotNull(_atlas)
    }

    /**
     * Only affects atlases built after the call, because the scale is read in
     * createAtlasFromStructure.
     */
    fun setScaleEnabled(enabled: Boolean) {
        isScaleEnabled = enabled
    }

    override fun doDispose() {
        // The atlas is disposed only on success, but the texture below is disposed whenever its task was created.
        if (isSuccess) {
            _atlas?.dispose()
        }

        // An unfinished texture task is cancelled before its texture is released.
        if (::textureTask.isInitialized) {
            if (!textureTask.isFinished) {
                textureTask.cancel()
            }
            textureTask.texture.dispose()
        }

        if (::binLoadTask.isInitialized && !binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Logged only while PixiFlags.enabled is set.
        if (PixiFlags.enabled) {
            Log.info("TextureAtlasLoadTask.doFinish(), path=" + path + ", name=" + name)
        }
    }
}

/*
 * Keeps the landscape's shared sky and scenery textures, which all load together under one parent
 * task. Reading loadTask the first time builds that task: one sky atlas, two sprite trees from the
 * share folder and six bitmaps, each given its own quality. Building the task also fills every
 * lateinit field, so no field can be read before loadTask has been accessed. disposeTextures frees
 * the textures and their tasks only after the whole load has succeeded.
 */
package landscape2

import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.BitmapTextureTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RenderableTexture
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task3

/**
 * Each field holds a task, not a finished texture; bitmap textures are reached through
 * requireTexture once loading is done.
 */
class LandscapeTextureRepo(private val renderer: MpPixiRenderer) {
    lateinit var skyAtlasTask: AtlasRenderer
    lateinit var overcastTextureTask: TextureTask
    lateinit var starTextureTask: TextureTask
    lateinit var waveTextureTask: TextureTask
    lateinit var rainTextureTask: TextureTask
    lateinit var snowTextureTask: TextureTask
    lateinit var landscapeShareTask: RenderableTexture
    lateinit var rainbowTextureTask: TextureTask
    lateinit var aircraftsTask: RenderableTexture

    /**
     * Built lazily and only once, so all fields are assigned on first access and never replaced
     * afterwards.
     */
    val loadTask: Task3 by lazy { createLoadTask() }

    private fun createLoadTask(): Task3 {
        val result = Task3()
        result.name = "YCoreTextureRepo"

        // The atlas and both sprite trees take a path without an extension plus the same number
        // argument, while the bitmaps take full .png paths.
        val skyAtlasTask = AtlasRenderer(renderer, "landscape/sky" + "/" + "sky", 4)
        result.add(skyAtlasTask)
        this.skyAtlasTask = skyAtlasTask

        val landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/" + "landscape_share", 4)
        result.add(landscapeShareTask)
        this.landscapeShareTask = landscapeShareTask

        val aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/" + "aircrafts", 4)
        result.add(aircraftsTask)
        this.aircraftsTask = aircraftsTask

        val overcastTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/sky" + "/" + "oc1.png")
        overcastTextureTask.setQuality(34)
        result.add(overcastTextureTask)
        this.overcastTextureTask = overcastTextureTask

        val starTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/sky" + "/" + "star.png")
        starTextureTask.setQuality(2)
        result.add(starTextureTask)
        this.starTextureTask = starTextureTask

        val waveTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/share" + "/" + "wave.png")
        waveTextureTask.setQuality(4)
        result.add(waveTextureTask)
        this.waveTextureTask = waveTextureTask

        val rainTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/sky" + "/" + "rain.png")
        rainTextureTask.setQuality(2)
        result.add(rainTextureTask)
        this.rainTextureTask = rainTextureTask

        val snowTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/sky" + "/" + "snow.png")
        snowTextureTask.setQuality(2)
        result.add(snowTextureTask)
        this.snowTextureTask = snowTextureTask

        val rainbowTextureTask = BitmapTextureTaskFactory.createTask(renderer, "landscape" + "/sky" + "/" + "rainbow_gradient.png")
        rainbowTextureTask.setQuality(4)
        result.add(rainbowTextureTask)
        this.rainbowTextureTask = rainbowTextureTask

        return result
    }

    /**
     * Reading loadTask here builds it if it was never accessed; a load that has not succeeded, or
     * one that failed, disposes nothing.
     */
    fun disposeTextures() {
        if (loadTask.isSuccess) {
            skyAtlasTask.dispose()
            // Each bitmap's texture is disposed before its task, since requireTexture needs the
            // task.
            overcastTextureTask.requireTexture().dispose()
            overcastTextureTask.dispose()
            starTextureTask.requireTexture().dispose()
            starTextureTask.dispose()
            waveTextureTask.requireTexture().dispose()
            waveTextureTask.dispose()
            rainTextureTask.requireTexture().dispose()
            rainTextureTask.dispose()
            snowTextureTask.requireTexture().dispose()
            snowTextureTask.dispose()
            landscapeShareTask.dispose()
            aircraftsTask.dispose()
            rainbowTextureTask.requireTexture().dispose()
            rainbowTextureTask.dispose()
            // The parent task is disposed last, after every child resource has been freed.
            loadTask.dispose()
        }
    }

    /** The shared landscape sprite tree's task. */
    fun getSpriteTreeTask(): RenderableTexture = landscapeShareTask

    /**
     * Returns the same task as getSpriteTreeTask.
     */
    fun getCommonAssets(): RenderableTexture = landscapeShareTask
}

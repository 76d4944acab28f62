/*
 * Loads a sprite tree from two files that share one path: an image atlas at path.png and a node
 * tree at path.bin. doInit adds both loads as child tasks, the image load carrying this task's
 * quality and ready state. On success, doFinish names the loaded texture after the path and wraps
 * it with the tree root in a TextureBinding. On failure it disposes any texture that was already
 * loaded.
 */
package rs.lib.mp.pixi

import fb.DobNode
import fb.DobTreeLoadTask
import fb.FbDobLoader
import file.FilePath
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: MpPixiRenderer, private val path: String, private val quality: Int) : RenderableTexture(renderer) {
    private lateinit var textureLoadTask: TextureTask
    private lateinit var dobTreeTask: DobTreeLoadTask
    private var dobTree: DobNode? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A task that never started returns here, before either lateinit task is read.
        if (!isStarted) {
            return
        }
        if (!isSuccess) {
            if (this::textureLoadTask.isInitialized) {
                textureLoadTask.texture?.dispose()
            }
            return
        }
        // The success path relies on doInit having run, because both lateinit tasks are read here.
        val value = dobTreeTask.getDisplayObject() as DobNode
        dobTree = value
        val t = textureLoadTask.texture
        t.name = path
        binding = TextureBinding(t, value)
    }

    override fun doInit() {
        if (renderer.isStarted) {
            cancel()
            return
        }
        val textureTask = BitmapTextureTaskFactory.createTask(renderer, "$path.png")
        textureTask.setQuality(quality)
        textureTask.setReady(isReady)
        add(textureTask)
        this.textureLoadTask = textureTask
        val fb = FbDobLoader.createTask(FilePath("$path.bin"), "FbDisplayObject")
        add(fb)
        this.dobTreeTask = fb
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}

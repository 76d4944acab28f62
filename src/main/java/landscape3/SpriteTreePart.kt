/*
 * Landscape part that shows a sprite tree loaded from disk, only while it is attached and
 * shouldLoad returns true. The disk load is skipped during normal preload and is started lazily by
 * ensureLoaded. When the load finishes, loadCallback adds the content if it is still wanted.
 * updateLoadState keeps the added flag in step with shouldLoad, adding or removing the container
 * built by createContent, and detaching removes that content.
 */
package landscape3

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderableTexture
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

abstract class SpriteTreePart(private val filePath: String, id: String?, partId: String?) : LandscapePart(id, partId) {
    private var added = false
    protected var content: DisplayContainer? = null
    var scaleFactor = 1f
    private val loadCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isCancelled) return
            if (event.task.error != null) return
            // Attachment and shouldLoad are checked again because either may have changed while
            // the file was loading.
            if (!attached) return
            if (!shouldLoad()) return
            addContent()
        }
    }

    init {
        setSkipPreload(true)
    }

    override fun createPreloadTask(): Task2 {
        val task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        task.onFinishCallback = loadCallback
        return task
    }

    override fun onDetach() {
        if (this.added) {
            this.added = false
            removeContent()
        }
    }

    /**
     * Assumes the preload task implements RenderableTexture; the binding may be null until loading
     * has finished.
     */
    protected val spriteTree: TextureBinding?
        get() = (getPreloadTask() as RenderableTexture).binding

    private val requiredSpriteTree: TextureBinding
        get() = checkNotNull(spriteTree)

    protected fun updateLoadState() {
        val shouldBeAdded = shouldLoad()
        if (added == shouldBeAdded) return
        added = shouldBeAdded
        if (!shouldBeAdded) {
            removeContent()
            return
        }
        ensureLoaded()
    }

    override fun onAttachDob() {
        updateLoadState()
    }

    /**
     * If the task has not started, it is started here and loadCallback adds the content later. If
     * it is still running, the callback will do the same. A failed load adds nothing.
     */
    private fun ensureLoaded() {
        val task = requirePreloadTask()
        if (!task.isStarted) {
            task.start()
            return
        }
        if (task.isRunning) return
        if (task.error != null) return
        addContent()
    }

    protected abstract fun onContentAdded()
    protected abstract fun onContentRemoving()

    private fun addContent() {
        // Throws if content is already present or is no longer wanted.
        require(this.content == null)
        require(shouldLoad())
        val content = createContent(requiredSpriteTree)
        this.content = content
        getContainer().addChild(content)
        onContentAdded()
    }

    private fun removeContent() {
        val content = this.content ?: return
        onContentRemoving()
        checkNotNull(content.parent).removeChild(content)
        this.content = null
    }

    protected abstract fun createContent(spriteTree: TextureBinding): DisplayContainer
    protected abstract fun shouldLoad(): Boolean
}

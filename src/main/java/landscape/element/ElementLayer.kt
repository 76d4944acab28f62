package landscape.element

import geom.Vector2
import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.task.Task2

/**
 * A layer drawn from the sprite tree at [assetPath]: the tree's root is the layer's display object,
 * put at the place [onPlaceDob] gives it. [onAttaching] runs before each attach, and
 * [onContextChanged] once the tree is in place, so a subclass can take the tree's children then.
 */
open class ElementLayer(name: String?) : LandscapePart(name) {
    var assetPath: String? = null
    private var tree: TextureBinding? = null

    /** Whether the layer has been shown. */
    protected var shown = false
        private set

    override fun createPreloadTask(): Task2? {
        val path = assetPath ?: return null
        return SpriteTreeDiskLoadTask(renderer, path, 4)
    }

    override fun onPreloadFinished(preloadTask: Task2) {
        if (preloadTask.isSuccess) {
            tree = (preloadTask as SpriteTreeDiskLoadTask).textureBinding
        }
    }

    override fun createDob(): DisplayObject? = tree?.getRoot() ?: super.createDob()

    override fun attach() {
        onAttaching()
        super.attach()
    }

    override fun onAttachDob() {
        onPlaceDob()
        onContextChanged()
    }

    override fun onShow() {
        shown = true
    }

    /** The view's pivot in the current orientation, in landscape units times [scale]. */
    protected fun getPivot(scale: Float): Vector2 {
        val pivot = landscape.requiredInfo.manifest.getOrientationInfo(landscape.orientation)?.pivot ?: Vector2()
        return Vector2(pivot.values[0] * scale, pivot.values[1] * scale)
    }

    protected open fun onAttaching() {}

    protected open fun onPlaceDob() {}

    protected open fun onContextChanged() {}
}

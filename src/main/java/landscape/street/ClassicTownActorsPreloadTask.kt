package landscape.street

import armature.ArmatureFactory
import armature.ArmatureFactoryCollectionTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

/**
 * Loads the town's actor library, the sprite tree at [assetsUrl] with its armatures, drawn at
 * [scale]; once done, [mainFactory] builds the actors' symbols.
 */
class ClassicTownActorsPreloadTask(renderer: MpPixiRenderer, val assetsUrl: String, val scale: Float) : Task3() {
    /** The library's sprite tree load. */
    val preloadTask = SpriteTreeDiskLoadTask(renderer, assetsUrl, 4)
    private val collection = ArmatureFactoryCollectionTask(assetsUrl)

    val mainFactory: ArmatureFactory
        get() = collection.getArmatureFactory()

    fun getCollection(): ArmatureFactoryCollectionTask = collection

    override fun doInit() {
        add(preloadTask)
        add(collection)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        preloadTask.textureBinding?.let { mainFactory.setSpriteTree(it) }
    }
}

package landscape.street

import landscape2.LandscapeStage
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task3

/**
 * Loads the town's actor library, the sprite tree at [assetsUrl], drawn at [scale].
 */
class ClassicTownActorsPreloadTask(stage: LandscapeStage, val assetsUrl: String, val scale: Float) : Task3() {
    /** The library's sprite tree load. */
    val preloadTask = SpriteTreeDiskLoadTask(stage.renderer, assetsUrl, 4)

    override fun doInit() {
        add(preloadTask)
    }
}

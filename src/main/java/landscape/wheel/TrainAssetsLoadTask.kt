/*
 * Loads the train collection assets as two child tasks of one composite task: a sprite tree read
 * from disk and an armature factory collection. When the whole task finishes successfully, it
 * hands the sprite tree to the armature factory. doInit creates both children, adds them and
 * stores them in lateinit fields, so either getter throws if called before doInit. The armature
 * child removes itself from this task when it finishes, but its field keeps it reachable for
 * getArmatureFactory.
 */
package landscape.wheel

import armature.ArmatureFactory
import armature.ArmatureFactoryCollectionTask
import landscape3.Landscape
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class TrainAssetsLoadTask(landscape: Landscape) : Task3() {
    private val landscape: Landscape
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionTask
    private lateinit var spriteTreeLoadTask: SpriteTreeDiskLoadTask

    public fun getArmatureFactory(): ArmatureFactory {
        val task = this.armatureFactoryCollectionLoadTask

        return task.getArmatureFactory()
    }

    public fun getSpriteTree(): TextureBinding? {
        val spriteTree = this.spriteTreeLoadTask.spriteTree
        return spriteTree
    }

    override fun doInit() {
        var assetsUrl = this.landscape.requiredAssetsUrl + "/train_collection"

        val spriteTreeLoadTask = SpriteTreeDiskLoadTask(this.landscape.renderer, assetsUrl, 4)
        this.add(spriteTreeLoadTask)
        this.spriteTreeLoadTask = spriteTreeLoadTask

        val armatureFactoryCollectionLoadTask = ArmatureFactoryCollectionTask(this.landscape.assetsUrl
                ?: throw IllegalStateException("Required value was null."))
        // Registers the single skeleton id with factor 1 * 1.7916666f, which equals the 1.7916666f
        // that WheelLandscape passes to its town actors preload task.
        armatureFactoryCollectionLoadTask.addArmatureIds(arrayOf("train_collection_skeleton"), 1 * 1.7916666f)
        this.add(armatureFactoryCollectionLoadTask)
        armatureFactoryCollectionLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = this@TrainAssetsLoadTask
                task.removeChild(task.armatureFactoryCollectionLoadTask)
            }
        }
        this.armatureFactoryCollectionLoadTask = armatureFactoryCollectionLoadTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!this.isSuccess) return

        // Throws if the sprite tree is still null even though the task succeeded.
        this.getArmatureFactory().setSpriteTree(this.spriteTreeLoadTask.spriteTree
                ?: throw IllegalStateException("Required value was null."))
    }

    init {
        this.landscape = landscape
    }
}

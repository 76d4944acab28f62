// Stand-in for the skeleton animation (armature) runtime's loader: no runtime here, so it makes the factory without skeleton data.
package armature

import rs.lib.mp.task.Task2

/**
 * Loads the armatures named by [addArmatureIds] from [directory] into one [ArmatureFactory]. The
 * runtime that reads skeletons is not here: no skeleton is read, the task finishes at once, and
 * the factory builds its symbols from the sprite tree it is given.
 */
class ArmatureFactoryCollectionTask(val directory: String) : Task2() {
    private val factory = ArmatureFactory()

    /** The skeletons [ids], drawn at [scale], that the runtime would load. */
    fun addArmatureIds(ids: Array<String>, scale: Float) {
    }

    fun getArmatureFactory(): ArmatureFactory = factory

    override fun doStart() {
        finish()
    }
}

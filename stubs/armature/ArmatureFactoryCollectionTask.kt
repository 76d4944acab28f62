// Stand-in for the skeleton animation (armature) runtime's loader: no runtime here, so it makes the factory without skeleton data.
package armature

import rs.lib.mp.task.Task2

/**
 * Loads the armatures named by [addArmatureIds] from [directory] into one [ArmatureFactory]. The
 * runtime that reads skeletons is not here: the task records the ids and their scale and
 * finishes at once; the factory builds its symbols from the sprite tree it is given.
 */
class ArmatureFactoryCollectionTask(val directory: String) : Task2() {
    private val factory = ArmatureFactory()
    val armatureIds = ArrayList<String>()
    var scale = 1f
        private set

    fun addArmatureIds(ids: Array<String>, scale: Float) {
        armatureIds.addAll(ids)
        this.scale = scale
    }

    fun getArmatureFactory(): ArmatureFactory = factory

    override fun doStart() {
        finish()
    }
}

package util.flags

import street.Street
import street.StreetLife
import street.StreetLocation
import random.RandomGenerator

/**
 * An area of [street], x from [x1] to [x2] and depth from [z1] to [z2], where walkers of [life]
 * come into the scene.
 */
class SpawnPoint(
    private val life: StreetLife,
    private val street: Street,
    private val x1: Float,
    private val z1: Float,
    private val x2: Float,
    private val z2: Float
) {
    fun randomLocation(): StreetLocation = StreetLocation().also {
        it.street = street
        it.x = x1 + (x2 - x1) * RandomGenerator.instance.nextFloat()
        it.z = z1 + (z2 - z1) * RandomGenerator.instance.nextFloat()
    }

    /** Sends away the walkers of the life that stand in the area. */
    fun clear() {
        for (man in life.getMen()) {
            if (man.street === street && man.worldX in x1..x2 && man.script == null) life.removeMan(man)
        }
    }
}

package landscape.street

import landscape3.Vector3
import random.RandomGenerator
import street.StreetLife
import street.StreetLocation

/**
 * The outline of the ground where the walkers of [life] may go, its corners in x and z.
 */
class StreetBoundaries(private val life: StreetLife) {
    private var points: Array<Vector3> = emptyArray()

    fun setPoints(points: Array<Vector3>) {
        this.points = points
    }

    /** A random place on the first street within the outline's x. */
    fun randomLocation(): StreetLocation {
        val street = life.streetList[0]
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        return StreetLocation().also {
            it.street = street
            it.x = minX + (maxX - minX) * RandomGenerator.instance.nextFloat()
            it.z = street.y1 + (street.y2 - street.y1) * RandomGenerator.instance.nextFloat()
        }
    }
}

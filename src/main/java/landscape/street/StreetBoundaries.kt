package landscape.street

import car.CarStreet
import landscape3.Vector3
import random.RandomGenerator
import rs.lib.mp.pixi.Point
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

    /** The corners given as x and z. */
    fun setPoints(vararg points: Point) {
        this.points = Array(points.size) { Vector3.ofXZ(points[it].x, points[it].y) }
    }

    /**
     * A random place within the outline's x, on the walkway nearest to one of its corners.
     */
    fun randomLocation(): StreetLocation {
        val corner = points[RandomGenerator.instance.nextInt(points.size)]
        val street = life.streetList.filter { it !is CarStreet }.minBy { Math.abs(it.depth - corner.z) }
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        return StreetLocation().also {
            it.street = street
            it.x = minX + (maxX - minX) * RandomGenerator.instance.nextFloat()
            it.z = street.y1 + (street.y2 - street.y1) * RandomGenerator.instance.nextFloat()
        }
    }
}

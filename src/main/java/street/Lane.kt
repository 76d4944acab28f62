package street

import app.welrivex.traffic.AbstractCarItem

/**
 * A lane of a car street: its cars drive in [direction] (1 to the left, 2 to the right) at a depth
 * between [minZ] and [maxZ]. [gates] are the doors along it.
 */
class Lane(val direction: Int, private val minZ: Float, private val maxZ: Float = minZ) {
    var gates: List<GateLocation> = emptyList()
    private val cars = ArrayList<AbstractCarItem>()

    fun getMinZ(): Float = minZ

    fun getMaxZ(): Float = maxZ

    /** The cars on the lane, in the order they came. */
    fun getCars(): MutableList<AbstractCarItem> = cars
}

package street

/**
 * A walkway along x, from [x1] to [x2], whose walkers keep to the depths between [y1] and [y2].
 */
open class Street(x1: Float, x2: Float, val y1: Float, val y2: Float = y1) : BaseStreet(x1, x2) {
    /** The depth of the street's middle. */
    val depth: Float
        get() = (y1 + y2) / 2

    /** Whether the street runs at depth [y]. */
    fun holds(y: Float): Boolean = y in minOf(y1, y2)..maxOf(y1, y2)
}

package street

/**
 * A walkway along x, from [x1] to [x2], whose walkers keep to the depths between [y1] and [y2].
 */
open class Street(val x1: Float, val x2: Float, val y1: Float, val y2: Float = y1) {
    /** The depth of the street's middle. */
    val depth: Float
        get() = (y1 + y2) / 2
}

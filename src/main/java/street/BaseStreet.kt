package street

/**
 * A piece of a street scene's layout along x, from [x1] to [x2]: a walkway, a road or a crossing.
 */
open class BaseStreet(val x1: Float, val x2: Float)

package m7

/**
 * Float equality in which NaN equals NaN, so an unset (NaN) value compares equal to itself.
 */
fun isEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

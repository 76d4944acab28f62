package l3

/**
 * Two values taken together.
 */
typealias ActionResult<A, B> = Pair<A, B>

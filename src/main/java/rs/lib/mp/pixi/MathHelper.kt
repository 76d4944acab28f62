/*
 * Largest or smallest of four floats: two pairs are compared, then their winners.
 */
package rs.lib.mp.pixi

object MathHelper {
    fun maxOfFour(a: Float, b: Float, c: Float, d: Float): Float = maxOf(maxOf(a, b), maxOf(c, d))

    fun minOfFour(a: Float, b: Float, c: Float, d: Float): Float = minOf(minOf(a, b), minOf(c, d))
}

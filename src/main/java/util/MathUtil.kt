package util

import geom.Vector2

/**
 * Curves for animations
 */
object MathUtil {
    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    /**
     * [value] taken from [inMin]..[inMax] to [outMin]..[outMax], clamped to that range
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        return outMin + progress(value, inMin, inMax) * (outMax - outMin)
    }

    /**
     * Where [value] lies from [start] (0) to [end] (1), clamped to 0..1
     */
    @JvmStatic
    fun progress(value: Float, start: Float, end: Float): Float = ((value - start) / (end - start)).coerceIn(0f, 1f)

    /**
     * 0 at [edge0], 1 at [edge1], eased at both ends
     */
    @JvmStatic
    fun smoothStep(edge0: Float, edge1: Float, value: Float): Float {
        val t = progress(value, edge0, edge1)
        return t * t * (3f - 2f * t)
    }

    /**
     * The easing curve through (0, 0), control points [p1] and [p2], and (1, 1), read at x = [x]
     * (0..1), as CSS cubic-bezier() does.
     */
    @JvmStatic
    fun bezier(p1: Vector2, p2: Vector2, x: Float): Float {
        var lo = 0f
        var hi = 1f
        var t = x
        for (i in 0 until 30) {
            val bx = cubic(p1.x, p2.x, t)
            if (bx < x) lo = t else hi = t
            t = (lo + hi) / 2
        }
        return cubic(p1.y, p2.y, t)
    }

    private fun cubic(c1: Float, c2: Float, t: Float): Float {
        val u = 1 - t
        return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t
    }
}

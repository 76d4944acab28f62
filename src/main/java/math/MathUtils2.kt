package math

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Mapping, comparing and measuring of numbers
 */
object MathUtils2 {
    private const val EPSILON = 1e-5f

    /**
     * [value] taken from [inMin]..[inMax] to [outMin]..[outMax], clamped to the output range
     */
    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + t * (outMax - outMin)
    }

    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        return mapRange(value, inMin, inMax, outMin, outMax)
    }

    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        return mapRange(value, inMin, inMax, outMin, outMax)
    }

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    @JvmStatic
    fun floatEquals(a: Float, b: Float): Boolean = abs(a - b) < EPSILON

    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = floatEquals(a, b)

    @JvmStatic
    fun isNearlyEqual(a: Float, b: Float): Boolean = floatEquals(a, b)

    @JvmStatic
    fun degToRad(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun radToDeg(radians: Double): Double = Math.toDegrees(radians)

    /**
     * Whether a reminder that was put off [counter] times comes again now: at 0, 1, 3, 7, 15...
     * put-offs, so it comes more and more rarely.
     */
    @JvmStatic
    fun isRemindDue(counter: Int): Boolean {
        val n = counter + 1
        return n > 0 && n and (n - 1) == 0
    }

    @JvmStatic
    fun isReminderDue(counter: Int): Boolean = isRemindDue(counter)
}

fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
    return MathUtils2.mapRange(value, inMin, inMax, outMin, outMax)
}

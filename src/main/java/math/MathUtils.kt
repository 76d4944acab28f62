package math

import geom.Vector2
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/**
 * Number helpers of the landscape code. Directions: 2 is right (sign 1), 1 is left (sign -1).
 * Functions that map a value onto a range take the value first.
 */
object MathUtils {
    const val RIGHT = 2
    const val LEFT = 1

    /**
     * Wind speed (m/s) at which the sway is full
     */
    private const val FULL_SWAY_WIND = 10f

    @JvmStatic
    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = max(min, min(max, value))

    @JvmStatic
    fun clampMin(min: Float, value: Float): Float = max(min, value)

    @JvmStatic
    fun limit(value: Long, max: Long): Long = min(value, max)

    @JvmStatic
    fun largerSide(width: Float, height: Float): Float = max(width, height)

    /**
     * [value] as a part of [whole], 0..1
     */
    @JvmStatic
    fun fraction(whole: Float, value: Float): Float = clamp(value / whole, 0f, 1f)

    @JvmStatic
    fun interpolate(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Where [value] lies from [a] (0) to [b] (1), clamped to 0..1
     */
    @JvmStatic
    fun inverseLerp(value: Float, a: Float, b: Float): Float = clamp((value - a) / (b - a), 0f, 1f)

    @JvmStatic
    fun normalize(value: Float, a: Float, b: Float): Float = inverseLerp(value, a, b)

    /**
     * 0 at [a], 1 at [b], eased at both ends
     */
    @JvmStatic
    fun smoothStep(value: Float, a: Float, b: Float): Float {
        val t = inverseLerp(value, a, b)
        return t * t * (3f - 2f * t)
    }

    @JvmStatic
    fun ease(value: Float, a: Float, b: Float): Float = smoothStep(value, a, b)

    /**
     * [current] moved toward [target] by at most [step]
     */
    @JvmStatic
    fun moveToValue(current: Float, target: Float, step: Float): Float {
        if (current < target) return min(current + step, target)
        return max(current - step, target)
    }

    /**
     * From angle [a] toward [b] (radians) the short way round, [t] of the way
     */
    @JvmStatic
    fun lerpAngle(a: Float, b: Float, t: Float): Float {
        val full = (2 * PI).toFloat()
        var d = (b - a) % full
        if (d > PI) d -= full
        if (d < -PI) d += full
        return a + d * t
    }

    /**
     * The point [t] (0..1) of the way from [p1] to [p2] on the Catmull-Rom spline through the
     * four points
     */
    @JvmStatic
    fun catmullRom(p0: Vector2, p1: Vector2, p2: Vector2, p3: Vector2, t: Float): Vector2 {
        return Vector2(catmullRom(p0.x, p1.x, p2.x, p3.x, t), catmullRom(p0.y, p1.y, p2.y, p3.y, t))
    }

    private fun catmullRom(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float {
        val t2 = t * t
        val t3 = t2 * t
        return 0.5f * (2f * p1 + (p2 - p0) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2 + (3f * p1 - p0 - 3f * p2 + p3) * t3)
    }

    /**
     * The sway of plants in wind of [speed] m/s, full ([scale]) from [FULL_SWAY_WIND] up, signed as
     * the wind is (negative to the left)
     */
    @JvmStatic
    fun windToSway(speed: Float, scale: Float): Float = clamp(speed / FULL_SWAY_WIND, -1f, 1f) * scale

    /**
     * The largest power of two not above [n], 1 for n below 2
     */
    @JvmStatic
    fun toPowerOfTwo(n: Int): Int = if (n < 2) 1 else Integer.highestOneBit(n)

    /**
     * The power of two nearest to [n]; [up] takes the one above unless [n] is one already.
     */
    @JvmStatic
    fun roundToPowerOfTwo(n: Int, up: Boolean): Int {
        val low = toPowerOfTwo(n)
        if (low >= n) return low
        val high = low * 2
        if (up) return high
        return if (n - low < high - n) low else high
    }

    @JvmStatic
    fun rangeOf(start: Int, end: Int): IntRange = start until end

    @JvmStatic
    fun directionSign(direction: Int): Int = if (direction == LEFT) -1 else 1

    @JvmStatic
    fun directionToSign(direction: Int): Int = directionSign(direction)

    @JvmStatic
    fun directionFromSign(sign: Float): Int = if (sign < 0) LEFT else RIGHT

    @JvmStatic
    fun toDirection(sign: Float): Int = directionFromSign(sign)

    @JvmStatic
    fun oppositeDirection(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    @JvmStatic
    fun reverseDirection(direction: Int): Int = oppositeDirection(direction)
}

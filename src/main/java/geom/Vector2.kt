package geom

import kotlin.math.cos
import kotlin.random.Random
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D point or vector. [data] holds x and y; [values], [value] and the other array accessors
 * are the same array, so writing into it moves the point.
 */
class Vector2(x: Float, y: Float) {
    @JvmField
    val data = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    /**
     * Both coordinates set to [v]
     */
    constructor(v: Float) : this(v, v)

    constructor(v: Vector2) : this(v.data[0], v.data[1])

    @JvmField
    val values: FloatArray = data

    @JvmField
    val value: FloatArray = data

    fun toFloatArray(): FloatArray = data

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    fun getData(): FloatArray = data

    fun getValues(): FloatArray = data

    fun getCoords(): FloatArray = data

    fun coords(): FloatArray = data

    fun toArray(): FloatArray = data

    fun set(v: Vector2): Vector2 {
        data[0] = v.data[0]
        data[1] = v.data[1]
        return this
    }

    operator fun get(i: Int): Float = data[i]

    operator fun set(i: Int, value: Float) {
        data[i] = value
    }

    fun length(): Float = sqrt(data[0] * data[0] + data[1] * data[1])

    /**
     * Scales this vector to the given length; a zero vector stays zero.
     */
    fun setLength(length: Float): Vector2 {
        val l = length()
        if (l != 0f) scale(length / l)
        return this
    }

    fun normalize(): Vector2 = setLength(1f)

    fun scale(s: Float): Vector2 {
        data[0] *= s
        data[1] *= s
        return this
    }

    fun add(v: Vector2): Vector2 = Vector2(data[0] + v.data[0], data[1] + v.data[1])

    fun subtract(v: Vector2): Vector2 = Vector2(data[0] - v.data[0], data[1] - v.data[1])

    fun sub(v: Vector2): Vector2 = subtract(v)

    /**
     * Multiplies component by component
     */
    fun multiply(v: Vector2): Vector2 = Vector2(data[0] * v.data[0], data[1] * v.data[1])

    fun mul(s: Float): Vector2 = Vector2(data[0] * s, data[1] * s)

    fun multiplied(s: Float): Vector2 = mul(s)

    fun scaled(s: Float): Vector2 = mul(s)

    fun divided(s: Float): Vector2 = Vector2(data[0] / s, data[1] / s)

    fun shifted(d: Float): Vector2 = Vector2(data[0] + d, data[1] + d)

    fun subtracted(d: Float): Vector2 = shifted(-d)

    /**
     * Turned by [degrees], counterclockwise for positive values with y up
     */
    fun rotated(degrees: Float): Vector2 {
        val a = Math.toRadians(degrees.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        return Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c)
    }

    fun rotate(degrees: Float): Vector2 = rotated(degrees)

    operator fun plus(v: Vector2): Vector2 = add(v)

    operator fun minus(v: Vector2): Vector2 = subtract(v)

    operator fun times(s: Float): Vector2 = mul(s)

    /**
     * Component by component
     */
    operator fun times(v: Vector2): Vector2 = multiply(v)

    override fun equals(other: Any?): Boolean {
        return other is Vector2 && other.data[0] == data[0] && other.data[1] == data[1]
    }

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "[" + data[0] + ", " + data[1] + "]"

    companion object {
        /**
         * [length] long, in a random direction
         */
        @JvmStatic
        fun fromLength(length: Float): Vector2 = Vector2(length, 0f).rotated(Random.nextFloat() * 360f)
    }

    fun values(): FloatArray = data
}

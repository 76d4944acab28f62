package geom

import kotlin.math.max

/**
 * Three floats: a point or velocity in the world (x, y, z), or a colour (red, green, blue,
 * 0..1). [data], [values] and the accessors are the same array.
 */
class Vector3(x: Float, y: Float, z: Float) {
    @JvmField
    val data = floatArrayOf(x, y, z)

    @JvmField
    val values: FloatArray = data

    /**
     * All three set to [v]
     */
    constructor(v: Float) : this(v, v, v)

    /**
     * The first three of [v]
     */
    constructor(v: FloatArray) : this(v[0], v[1], v[2])

    /**
     * The red, green and blue of an RGB colour (0xRRGGBB)
     */
    constructor(color: Int) : this((color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f)

    fun data(): FloatArray = data

    fun getData(): FloatArray = data

    fun values(): FloatArray = data

    fun toArray(): FloatArray = data

    operator fun get(i: Int): Float = data[i]

    /**
     * Scales the three so that the largest becomes [top]; all zeros stay.
     */
    fun normalize(top: Float) {
        val m = max(data[0], max(data[1], data[2]))
        if (m == 0f) return
        val k = top / m
        data[0] *= k
        data[1] *= k
        data[2] *= k
    }

    /**
     * The colour as 0xRRGGBB
     */
    fun toRgb(): Int {
        fun c(v: Float) = Math.round(v.coerceIn(0f, 1f) * 255)
        return (c(data[0]) shl 16) or (c(data[1]) shl 8) or c(data[2])
    }

    override fun toString(): String = "[" + data[0] + ", " + data[1] + ", " + data[2] + "]"
}

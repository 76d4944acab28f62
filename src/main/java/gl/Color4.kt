package gl

import geom.Vector2
import geom.Vector3
import kotlin.math.cos
import kotlin.math.sin

/**
 * An RGBA colour of four floats in 0..1.
 */
class Color4(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)

    constructor() : this(0f, 0f, 0f, 0f)

    /**
     * All four set to [v]
     */
    constructor(v: Float) : this(v, v, v, v)

    constructor(rg: Vector2, ba: Vector2) : this(rg.x, rg.y, ba.x, ba.y)

    constructor(rgb: Vector3, a: Float) : this(rgb[0], rgb[1], rgb[2], a)

    companion object {
        /**
         * The 2x2 matrix turning by [degrees], column by column
         */
        fun fromAngle(degrees: Float): Color4 {
            val a = Math.toRadians(degrees.toDouble())
            val c = cos(a).toFloat()
            val s = sin(a).toFloat()
            return Color4(c, s, -s, c)
        }
    }

    /** The same array as [values]. */
    val data: FloatArray
        get() = values
}

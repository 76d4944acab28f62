package color

import gl.Color4

/**
 * Colour transforms of display objects: 8 floats, the red, green, blue and alpha multipliers
 * followed by the red, green, blue and alpha offsets (0..1). A pixel becomes
 * pixel * multiplier + offset.
 */
object ColorTransforms {
    private fun r(color: Int): Float = (color shr 16 and 0xFF) / 255f

    private fun g(color: Int): Float = (color shr 8 and 0xFF) / 255f

    private fun b(color: Int): Float = (color and 0xFF) / 255f

    /**
     * The transform that leaves colours as they are
     */
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * Colours kept, alpha multiplied by [alpha]
     */
    @JvmStatic
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun createTransform(): FloatArray = create()

    @JvmStatic
    fun createTransform(alpha: Float): FloatArray = create(alpha)

    @JvmStatic
    fun createColorTransform(): FloatArray = create()

    @JvmStatic
    fun transform(alpha: Float): FloatArray = create(alpha)

    @JvmStatic
    fun alphaTransform(alpha: Float): FloatArray = create(alpha)

    /**
     * A light drawn at [brightness]: 0 hides it, 1 shows it fully
     */
    @JvmStatic
    fun brightness(brightness: Float): FloatArray = create(brightness)

    @JvmStatic
    fun fromLight(light: Float): FloatArray = create(light)

    /**
     * Multiplies the colours by [color]
     */
    @JvmStatic
    fun fromColor(color: Int): FloatArray {
        val ct = create()
        applyColorLight(ct, color)
        return ct
    }

    @JvmStatic
    fun copy(source: FloatArray): FloatArray = source.copyOf()

    @JvmStatic
    fun copy(source: FloatArray, target: FloatArray): FloatArray {
        source.copyInto(target, 0, 0, 8)
        return target
    }

    /**
     * [a] then [b] into [result] (a new transform when null): the colour goes through [a], then
     * through [b].
     */
    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray, result: FloatArray?): FloatArray {
        val m0 = a[0] * b[0]
        val m1 = a[1] * b[1]
        val m2 = a[2] * b[2]
        val m3 = a[3] * b[3]
        val o0 = a[4] * b[0] + b[4]
        val o1 = a[5] * b[1] + b[5]
        val o2 = a[6] * b[2] + b[6]
        val o3 = a[7] * b[3] + b[7]
        val result = result ?: FloatArray(8)
        result[0] = m0
        result[1] = m1
        result[2] = m2
        result[3] = m3
        result[4] = o0
        result[5] = o1
        result[6] = o2
        result[7] = o3
        return result
    }

    /**
     * [ct] then [other], into [ct]
     */
    @JvmStatic
    fun multiply(ct: FloatArray, other: FloatArray): FloatArray = multiply(ct, other, ct)

    /**
     * A new transform: [ct] with its result multiplied by [color], channel by channel
     */
    @JvmStatic
    fun multiply(ct: FloatArray, color: Color4): FloatArray {
        val c = color.values
        return FloatArray(8) { ct[it] * c[it % 4] }
    }

    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray, result: FloatArray?): FloatArray = multiply(a, b, result)

    @JvmStatic
    fun concat(ct: FloatArray, other: FloatArray): FloatArray = multiply(ct, other, ct)

    @JvmStatic
    fun combine(ct: FloatArray, other: FloatArray): FloatArray = multiply(ct, other, ct)

    /**
     * From [a] (t = 0) to [b] (t = 1), a new transform
     */
    @JvmStatic
    fun blend(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(8) { a[it] + (b[it] - a[it]) * t }

    /**
     * Moves the colours toward [color] by [strength] (0 keeps them, 1 paints them in [color]).
     */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, strength: Float): FloatArray {
        val k = 1f - strength
        ct[0] = k
        ct[1] = k
        ct[2] = k
        ct[3] = 1f
        ct[4] = r(color) * strength
        ct[5] = g(color) * strength
        ct[6] = b(color) * strength
        ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun tint(ct: FloatArray, color: Int): FloatArray = tint(ct, color, 1f)

    /**
     * Colours multiplied by [color] and alpha by [alpha]; the offsets stay.
     */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, alpha: Float): FloatArray {
        applyColorLight(ct, color)
        ct[3] = alpha
        return ct
    }

    /**
     * Colours lit by [light], then moved toward [color] by [strength], which is also the alpha
     */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, light: Int, strength: Float): FloatArray {
        tint(ct, color, strength)
        ct[3] = strength
        val k = 1f - strength
        ct[0] = k * r(light)
        ct[1] = k * g(light)
        ct[2] = k * b(light)
        return ct
    }

    /**
     * Colours lit by [light], with [color] added over them
     */
    @JvmStatic
    fun applyOverlay(ct: FloatArray, color: Int, light: Int): FloatArray {
        ct[0] = r(light)
        ct[1] = g(light)
        ct[2] = b(light)
        ct[3] = 1f
        ct[4] = r(color)
        ct[5] = g(color)
        ct[6] = b(color)
        ct[7] = 0f
        return ct
    }

    /**
     * Colours multiplied by [light]; alpha and offsets stay.
     */
    @JvmStatic
    fun applyColorLight(ct: FloatArray, light: Int): FloatArray {
        ct[0] = r(light)
        ct[1] = g(light)
        ct[2] = b(light)
        return ct
    }

    /**
     * Paints in [color], darkened toward black by [night] (0..1)
     */
    @JvmStatic
    fun applyColor(ct: FloatArray, color: Int, night: Float): FloatArray {
        setColor(ct, color)
        val k = 1f - night
        ct[4] *= k
        ct[5] *= k
        ct[6] *= k
        return ct
    }

    /**
     * Paints in [color], the alpha kept
     */
    @JvmStatic
    fun setColor(ct: FloatArray, color: Int): FloatArray = setColor(ct, color, ct[3])

    @JvmStatic
    fun setColor(ct: FloatArray, color: Int, alpha: Float): FloatArray {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = alpha
        ct[4] = r(color)
        ct[5] = g(color)
        ct[6] = b(color)
        ct[7] = 0f
        return ct
    }

    /**
     * Colours multiplied by [brightness]
     */
    @JvmStatic
    fun setBrightness(ct: FloatArray, brightness: Float): FloatArray {
        ct[0] = brightness
        ct[1] = brightness
        ct[2] = brightness
        return ct
    }

    /**
     * The red, green and blue of [color] into [rgb], 0..1
     */
    @JvmStatic
    fun toRgb(rgb: FloatArray, color: Int): FloatArray {
        rgb[0] = r(color)
        rgb[1] = g(color)
        rgb[2] = b(color)
        return rgb
    }
}

package color

/**
 * A colour as hue (0..360), saturation and lightness (0..1)
 */
class HslColor {
    @JvmField
    val hsl = FloatArray(3)

    fun setHue(value: Float) {
        hsl[0] = value
    }

    fun setSaturation(value: Float) {
        hsl[1] = value
    }

    fun setLightness(value: Float) {
        hsl[2] = value
    }
}

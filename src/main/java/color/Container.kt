/*
 * An HSV holder that ColorUtil.toHsv fills through its hsv array, with accessors by index.
 */
package color

/**
 * A colour as hue (0..360), saturation and brightness (0..1)
 */
class Container {
    @JvmField
    val hsv = FloatArray(3)

    fun hue(): Float = hsv[0]

    fun saturation(): Float = hsv[1]

    fun brightness(): Float = hsv[2]

    fun setHue(value: Float) {
        hsv[0] = value
    }

    fun setSaturation(value: Float) {
        hsv[1] = value
    }

    fun setBrightness(value: Float) {
        hsv[2] = value
    }
}

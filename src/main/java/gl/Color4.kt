package gl

/**
 * An RGBA colour of four floats in 0..1.
 */
class Color4(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)
}

package app.color

/**
 * A copy of text drawn under it: moved by offsetX, offsetY, in one colour at one alpha.
 */
class ColorTransform(
    var offsetX: Float,
    var offsetY: Float,
    val color: Int,
    val alpha: Float,
) {
    constructor(color: Int, alpha: Float) : this(0f, 0f, color, alpha)
}

package app.color

/**
 * A copy of text drawn under it: moved by offsetX, offsetY, in one colour at one alpha.
 */
class ColorTransform(
    val offsetX: Float,
    val offsetY: Float,
    val color: Int,
    val alpha: Float,
)

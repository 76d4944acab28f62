package landscape3

/**
 * A vertical gradient of three colours (0xAARRGGBB): the top, the middle and the bottom.
 */
data class GradientColors(val top: Int, val middle: Int, val bottom: Int)

package rs.lib.mp.pixi

/**
 * Helpers for the 3x3 row-major matrices of the display tree.
 */
object BoolCallback {
    fun identityMatrix(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
}

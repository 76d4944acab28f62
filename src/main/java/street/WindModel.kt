package street

/**
 * The air over a street scene: where it moves, as x and y fractions of the scene in [values], at
 * [DIR_X] and [DIR_Y]; 0.5 is still.
 */
class WindModel {
    val values = floatArrayOf(0.5f, 0.5f)

    companion object {
        const val DIR_X = 0
        const val DIR_Y = 1
    }
}

package math

import kotlin.math.PI

object Constants {
    /**
     * Radians in a degree
     */
    const val DEG2RAD = (PI / 180).toFloat()
}

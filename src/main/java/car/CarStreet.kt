package car

import street.Lane
import street.Street

/**
 * A road from [x1] to [x2] between the depths [y1] and [y2], with its [lanes].
 */
class CarStreet(x1: Float, x2: Float, y1: Float, y2: Float, private val lanes: Array<Lane>) : Street(x1, x2, y1, y2) {
    fun getLanes(): List<Lane> = lanes.asList()
}

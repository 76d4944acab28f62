package app.welrivex.model

import street.Lane

/**
 * Where a car is put: its lane, the end it comes in at ([entrance] 1 or 2, 0 for none) or else
 * its [screenX], and its depth ([worldZ], NaN for a random one within the lane).
 */
class LocationSpec {
    private var carLocation: Lane? = null
    var entrance = 0
        private set
    var screenX = Float.NaN
    var worldZ = Float.NaN

    fun getCarLocation(): Lane? = carLocation

    fun setCarLocation(value: Lane) {
        carLocation = value
    }

    fun setEntrance(value: Int) {
        entrance = value
    }
}

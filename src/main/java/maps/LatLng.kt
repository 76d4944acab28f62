package maps

/**
 * A place on the map, in degrees.
 */
class LatLng(private val latitude: Double, private val longitude: Double) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude
}

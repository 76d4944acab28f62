package earth

/**
 * A point on the Earth, degrees: latitude north positive, longitude east positive.
 */
data class EarthPosition(val latitude: Double, val longitude: Double)

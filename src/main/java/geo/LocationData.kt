package geo

/**
 * One fix of the device position: degrees, metres above sea level, accuracy radius in metres.
 */
class LocationData(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val altitude: Double,
    @JvmField val accuracy: Float,
)

package maps

/**
 * Turns map places into view pixels and back, for the map's current camera.
 */
interface MapProjection {
    fun fromScreenLocation(point: ScreenPoint): LatLng

    fun toScreenLocation(latLng: LatLng): ScreenPoint
}

package maps

/**
 * The box between two corners of the map.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    fun contains(latLng: LatLng): Boolean =
        latLng.getLatitude() in southwest.getLatitude()..northeast.getLatitude() &&
            latLng.getLongitude() in southwest.getLongitude()..northeast.getLongitude()
}

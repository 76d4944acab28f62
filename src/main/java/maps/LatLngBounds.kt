package maps

/**
 * The box between two corners of the map; it crosses the 180th meridian where its west side lies
 * east of its east side.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    fun contains(latLng: LatLng): Boolean {
        val lng = latLng.getLongitude()
        val west = southwest.getLongitude()
        val east = northeast.getLongitude()
        return latLng.getLatitude() in southwest.getLatitude()..northeast.getLatitude() &&
            if (west <= east) lng in west..east else lng >= west || lng <= east
    }
}

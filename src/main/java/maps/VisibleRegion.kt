package maps

/**
 * The part of the map that the view shows.
 */
class VisibleRegion(private val bounds: LatLngBounds) {
    fun getBounds(): LatLngBounds = bounds
}

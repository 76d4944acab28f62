package maps

/**
 * A marker to add: its image resource, place and opacity.
 */
class MarkerOptions(val iconResId: Int, val position: LatLng, val alpha: Float)

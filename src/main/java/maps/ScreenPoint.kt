package maps

/**
 * A point on the map view, in pixels.
 */
data class ScreenPoint(val x: Int, val y: Int)

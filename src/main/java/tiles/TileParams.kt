package tiles

/**
 * A map tile: its column and row at a zoom level.
 */
data class TileParams(val x: Int, val y: Int, val zoom: Int)

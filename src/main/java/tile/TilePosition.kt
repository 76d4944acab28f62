package tile

/**
 * A map tile: its column and row at a zoom level, 2^zoom tiles a side.
 */
data class TilePosition(val x: Int, val y: Int, val zoom: Int)

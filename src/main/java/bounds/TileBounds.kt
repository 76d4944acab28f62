/*
 * Converts between tile x/y/zoom and latitude/longitude in Web Mercator, with 2^zoom tiles on each
 * axis, and projects a tile's corners onto the screen.
 */
package bounds

import android.graphics.RectF
import maps.LatLng
import maps.MapProjection
import tile.TilePosition
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Where map tiles lie, in Web Mercator.
 */
object TileBounds {
    private fun longitude(x: Int, zoom: Int): Double = x / (1 shl zoom).toDouble() * 360 - 180

    /**
     * This is the inverse Mercator formula: y = 0 gives about 85.05°, y = 2^zoom gives about
     * -85.05°, and y = 2^zoom / 2 gives 0.
     */
    private fun latitude(y: Int, zoom: Int): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / (1 shl zoom).toDouble()))))

    fun northWest(position: TilePosition): LatLng = LatLng(latitude(position.y, position.zoom), longitude(position.x, position.zoom))

    /**
     * The next tile's north-west corner is this tile's south-east corner.
     */
    fun southEast(position: TilePosition): LatLng = LatLng(latitude(position.y + 1, position.zoom), longitude(position.x + 1, position.zoom))

    /**
     * The tile of [zoom] that holds [latLng].
     */
    fun positionOf(latLng: LatLng, zoom: Int): TilePosition {
        val n = 1 shl zoom
        // Longitude 180 would give n, so the clamp puts it in the last column. At zoom 1,
        // longitude 90 gives 1.5, so x = 1.
        val x = ((latLng.getLongitude() + 180) / 360 * n).toInt().coerceIn(0, n - 1)
        val lat = Math.toRadians(latLng.getLatitude())
        // Latitudes past about ±85.05° fall outside 0..n-1 and are clamped to the edge row.
        val y = ((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * n).toInt().coerceIn(0, n - 1)
        return TilePosition(x, y, zoom)
    }

    fun toScreenRect(projection: MapProjection, position: TilePosition): RectF {
        val nw = projection.toScreenLocation(northWest(position))
        val se = projection.toScreenLocation(southEast(position))
        // Screen y grows southward, so the north-west corner is the top-left.
        return RectF(nw.x.toFloat(), nw.y.toFloat(), se.x.toFloat(), se.y.toFloat())
    }
}

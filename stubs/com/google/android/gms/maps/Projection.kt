// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Web Mercator with 256-pixel tiles, for a camera and a view size.
 */
class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    /**
     * Tiles are 256 raw pixels here, while the SDK's tiles are 256 dp, so on dense screens points
     * sit closer than on a real map.
     */
    private val worldSize = 256.0 * 2.0.pow(camera.zoom.toDouble())

    private fun worldX(lng: Double) = (lng + 180) / 360 * worldSize

    private fun worldY(lat: Double) = (0.5 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)) * worldSize

    fun toScreenLocation(location: LatLng): Point = Point(
        (worldX(location.longitude) - worldX(camera.target.longitude) + width / 2.0).roundToInt(),
        (worldY(location.latitude) - worldY(camera.target.latitude) + height / 2.0).roundToInt(),
    )

    fun fromScreenLocation(point: Point): LatLng {
        val x = point.x - width / 2.0 + worldX(camera.target.longitude)
        val y = point.y - height / 2.0 + worldY(camera.target.latitude)
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / worldSize))) - PI / 2)
        return LatLng(lat, x / worldSize * 360 - 180)
    }

    fun getVisibleRegion(): VisibleRegion =
        VisibleRegion(LatLngBounds(fromScreenLocation(Point(0, height)), fromScreenLocation(Point(width, 0))))
}

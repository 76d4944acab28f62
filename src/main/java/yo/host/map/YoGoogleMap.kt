package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import maps.IMarker
import maps.ScreenPoint

private const val LOG_TAG = "YoRadar::YoGoogleMap"
private const val TILE_SIZE = 256

/**
 * The wrapper keeps the marker and reads or writes its live state on every call, so it never goes
 * stale.
 */
private fun Marker.toIMarker(): IMarker {
    return object : IMarker {
        override val id: String
            get() = this@toIMarker.id

        override fun isVisible() = this@toIMarker.isVisible

        override fun setVisible(b: Boolean) {
            this@toIMarker.isVisible = b
        }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

/**
 * Coordinates are copied one to one, with no scaling between the two point types.
 */
private fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

private fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(this.x, this.y)
}

// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The map of a [MapView]: its camera, style and markers; nothing is drawn.
 */
class GoogleMap internal constructor(private val view: MapView) {
    private val uiSettings = UiSettings()
    private var markerCount = 0
    private var cameraIdleListener: OnCameraIdleListener? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    private var mapStyle: MapStyleOptions? = null

    private val markers = ArrayList<Marker>()

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun getUiSettings(): UiSettings = uiSettings

    fun getProjection(): Projection = Projection(cameraPosition, view.width, view.height)

    /**
     * Always true here; the SDK returns false when the style cannot be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyle = style
        return true
    }

    /**
     * The idle listener is called at once and the zoom is not clamped, unlike the SDK, which calls
     * the listener after the camera settles.
     */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition)
        cameraIdleListener?.onCameraIdle()
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker("m" + markerCount++)
        markers.add(marker)
        return marker
    }
}

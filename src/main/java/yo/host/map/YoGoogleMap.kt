/*
 * Adapts the Google Maps SDK view and map to the app's maps.MapView interface. Private extension
 * functions convert between the app's LatLng, ScreenPoint and marker types and the SDK's.
 * createMapAndLoadAsync has to run first: it adds an SDK map view to the given container, and when
 * the SDK delivers the GoogleMap it stores it, records the zoom and fires onMapReady. The
 * map-backed methods go through requireMap, so they throw IllegalStateException before that
 * callback or after dispose. onStart and onStop forward lifecycle calls to the view, and dispose
 * removes listeners and drops both references.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Point
import android.view.ViewGroup
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView as GoogleMapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions as GoogleMarkerOptions
import maps.IMarker
import maps.LatLng
import maps.LatLngBounds
import maps.MapProjection
import maps.MapUiSettings
import maps.MapView
import maps.MarkerOptions
import maps.ScreenPoint
import maps.VisibleRegion
import rs.lib.mp.event.MotionSignal

private const val LOG_TAG = "YoRadar::YoGoogleMap"
private const val TILE_SIZE = 256

/**
 * The wrapper reads and writes the SDK marker on each call; id and visibility are not copied at
 * creation.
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

private fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

private fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(this.x, this.y)
}

/**
 * Coordinates are passed across unchanged in both directions, with no clamping or wrapping.
 */
private fun GoogleLatLng.toLatLng(): LatLng = LatLng(latitude, longitude)

private fun LatLng.toGoogleLatLng(): GoogleLatLng = GoogleLatLng(getLatitude(), getLongitude())

/**
 * The map over the Google Maps SDK.
 */
class YoGoogleMap(private val activity: Activity) : MapView {
    private val onMapReady = MotionSignal<Boolean>()
    private val onZoomChange = MotionSignal<Int>()
    private var mapView: GoogleMapView? = null
    private var map: GoogleMap? = null
    // Stays -1 until the map is ready. After that it holds the last integer zoom reported, which
    // onCameraIdle compares against.
    private var zoom = -1

    private fun requireMap(): GoogleMap = checkNotNull(map) { "map not ready" }

    // Fires only when the truncated zoom level changes. For example, a camera moving from 10.2 to
    // 10.8 stays at 10 and dispatches nothing, while a move from 10.8 to 11.1 dispatches 11.
    private fun onCameraIdle() {
        val newZoom = getZoom()
        if (newZoom == zoom) return
        zoom = newZoom
        onZoomChange.dispatch(newZoom)
    }

    override fun getOnMapReady(): MotionSignal<Boolean> = onMapReady

    override fun getOnZoomChange(): MotionSignal<Int> = onZoomChange

    // Any status other than SUCCESS, including an update being required, counts as unavailable.
    override fun isMapServiceAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    override fun showErrorDialog() {
        val availability = GoogleApiAvailability.getInstance()
        // The dialog is built for the current status with request code 0. getErrorDialog returns
        // null for statuses the user cannot resolve, and in that case nothing is shown.
        availability.getErrorDialog(activity, availability.isGooglePlayServicesAvailable(activity), 0)?.show()
    }

    override fun createMapAndLoadAsync(containerId: Int) {
        val view = GoogleMapView(activity)
        activity.findViewById<ViewGroup>(containerId).addView(view)
        mapView = view
        // No saved state is passed, so the view restores nothing from a previous instance.
        view.onCreate(null)
        // The callback arrives later. Until then map is null and every requireMap caller throws.
        view.getMapAsync { googleMap ->
            map = googleMap
            // Seeding zoom here means the first camera-idle event dispatches only if the zoom has
            // actually changed since load.
            zoom = googleMap.cameraPosition.zoom.toInt()
            googleMap.setOnCameraIdleListener { onCameraIdle() }
            onMapReady.dispatch(true)
        }
    }

    // The SDK settings object is captured once, and the returned wrapper writes straight through
    // to it.
    override fun getUISettings(): MapUiSettings {
        val settings = requireMap().getUiSettings()
        return object : MapUiSettings {
            override fun setZoomControlsEnabled(enabled: Boolean) {
                settings.isZoomControlsEnabled = enabled
            }
        }
    }

    override fun getMapProjection(): MapProjection {
        // The projection is fetched again on each conversion, so results reflect the camera at
        // call time rather than when this object was created.
        val map = requireMap()
        return object : MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): LatLng = map.getProjection().fromScreenLocation(point.toPoint()).toLatLng()

            override fun toScreenLocation(latLng: LatLng): ScreenPoint = map.getProjection().toScreenLocation(latLng.toGoogleLatLng()).toScreenPoint()
        }
    }

    override fun getVisibleRegion(): VisibleRegion {
        val bounds = requireMap().getProjection().getVisibleRegion().latLngBounds
        // Only the southwest and northeast corners are kept, so any rotation or tilt of the
        // visible quadrilateral is lost.
        return VisibleRegion(LatLngBounds(bounds.southwest.toLatLng(), bounds.northeast.toLatLng()))
    }

    // The float zoom is truncated, not rounded: 12.9 becomes 12.
    override fun getZoom(): Int = requireMap().cameraPosition.zoom.toInt()

    override fun loadStyle(resId: Int) {
        requireMap().setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, resId))
    }

    override fun moveCamera(target: LatLng, zoom: Int) {
        // The integer zoom becomes a whole-number float, so this call never sets a fractional
        // zoom.
        requireMap().moveCamera(CameraUpdateFactory.newLatLngZoom(target.toGoogleLatLng(), zoom.toFloat()))
    }

    override fun zoomIn() {
        requireMap().moveCamera(CameraUpdateFactory.zoomIn())
    }

    override fun zoomOut() {
        requireMap().moveCamera(CameraUpdateFactory.zoomOut())
    }

    override fun addMarkerFromResource(options: MarkerOptions): IMarker {
        val markerOptions = GoogleMarkerOptions()
            .position(options.position.toGoogleLatLng())
            .icon(BitmapDescriptorFactory.fromResource(options.iconResId))
            .alpha(options.alpha)
        return requireMap().addMarker(markerOptions).toIMarker()
    }

    override fun getApplyTransparencyToTiles(): Boolean = true

    override fun onStart() {
        mapView?.onStart()
    }

    override fun onStop() {
        mapView?.onStop()
    }

    // Listeners are removed first so that no ready or zoom events reach callers after dispose.
    // Nulling map makes every later requireMap call throw.
    override fun dispose() {
        onMapReady.removeAll()
        onZoomChange.removeAll()
        mapView?.onDestroy()
        mapView = null
        map = null
    }
}

package maps

import rs.lib.mp.event.MotionSignal

/**
 * A map of whatever provider draws it. The map is made in [createMapAndLoadAsync];
 * [getOnMapReady] dispatches once it is ready, and the other calls need it ready.
 */
interface MapView {
    fun getOnMapReady(): MotionSignal<Boolean>

    /**
     * Dispatches the new whole zoom level after the camera moved to another one.
     */
    fun getOnZoomChange(): MotionSignal<Int>

    fun isMapServiceAvailable(): Boolean

    fun showErrorDialog()

    /**
     * Places the map in the view with [containerId] and starts loading it.
     */
    fun createMapAndLoadAsync(containerId: Int)

    fun getUISettings(): MapUiSettings

    fun getMapProjection(): MapProjection

    fun getVisibleRegion(): VisibleRegion

    fun getZoom(): Int

    fun loadStyle(resId: Int)

    fun moveCamera(target: LatLng, zoom: Int)

    fun zoomIn()

    fun zoomOut()

    fun addMarkerFromResource(options: MarkerOptions): IMarker

    /**
     * True when the map itself lays the overlay transparency over tiles, so tiles are made opaque.
     */
    fun getApplyTransparencyToTiles(): Boolean

    fun onStart()

    fun onStop()

    fun dispose()
}

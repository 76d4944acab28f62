package maps

/**
 * The map's own controls.
 */
interface MapUiSettings {
    fun setZoomControlsEnabled(enabled: Boolean)
}

/*
 * The radar services; TileOverlayController picks one from its radarApi value.
 */
package overlay

enum class RadarProvider {
    NWS_RADAR,
    FORECA,
}

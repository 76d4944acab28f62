/*
 * The load states of a tile: loading, loaded or failed.
 */
package tile

enum class TileState {
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR,
}

package api

import tile.TilePosition
import java.time.Instant

/**
 * Fetches the tiles of radar images from the radar provider.
 */
class TileProvider(private val radarApi: RadarApi) {
    fun getTile(position: TilePosition, time: Long, imageId: Int): ByteArray? =
        radarApi.loadTile(position.x, position.y, position.zoom, imageId, Instant.ofEpochMilli(time).toString())
}

package overlay

import android.graphics.Bitmap
import tile.TilePosition
import tile.TileState

/**
 * One tile of the radar image at [time]; a frame of the timeline is its whole-world tile (zoom 0).
 */
class WeatherTile(private val time: Long, val isLive: Boolean, private val position: TilePosition) {
    private var state = TileState.STATE_LOADING

    var bitmap: Bitmap? = null

    fun getTime(): Long = time

    fun getPosition(): TilePosition = position

    fun getState(): TileState = state

    fun setState(state: TileState) {
        this.state = state
    }

    override fun toString(): String = "time=$time, position=$position, state=$state"
}

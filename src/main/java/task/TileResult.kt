/*
 * An async task tied to TileParams whose string form summarizes the params, running state and byte
 * result.
 */
package task

import tiles.TileParams

abstract class TileResult(val tileParams: TileParams): AsyncTask() {

    override fun toString(): String {
        val data = result as ByteArray?
        val hasData = data != null && data.isNotEmpty()
        // "success" reports isRunning(), and hasData is false for a null or empty result.
        return "$tileParams, success=${isRunning()}, hasData=$hasData"
    }
}

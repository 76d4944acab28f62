package source

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import api.TileProvider
import overlay.WeatherTile

/**
 * Turns the provider's tiles into bitmaps; when the map does not lay the overlay's transparency
 * over them, the bitmaps carry it themselves.
 */
class TileSource(private val tileProvider: TileProvider, private val applyTransparencyToTiles: Boolean) {
    fun loadBitmap(tile: WeatherTile, imageId: Int): Bitmap? {
        val bytes = tileProvider.getTile(tile.getPosition(), tile.getTime(), imageId) ?: return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        if (applyTransparencyToTiles) return bitmap
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.alpha = (255 * (1 - TRANSPARENCY)).toInt()
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    companion object {
        const val TRANSPARENCY = 0.3f
    }
}

package palette

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import yo.app.R

/**
 * Colours radar tiles: a pixel's intensity (its alpha) picks a colour of the scale.
 */
class TilePalette(private val colors: IntArray) {
    fun apply(bitmap: Bitmap): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(result.width * result.height)
        result.getPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        for (i in pixels.indices) {
            val alpha = pixels[i] ushr 24
            if (alpha == 0) continue
            pixels[i] = colors[alpha * (colors.size - 1) / 255]
        }
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }

    companion object {
        /**
         * The secondary scale colours forecast frames, the primary one observed frames.
         */
        fun create(context: Context, secondary: Boolean): TilePalette {
            val ids = if (secondary) intArrayOf(R.color.radar_forecast_light, R.color.radar_forecast_heavy) else intArrayOf(R.color.radar_light, R.color.radar_heavy)
            return TilePalette(ids.map { ContextCompat.getColor(context, it) }.toIntArray())
        }
    }
}

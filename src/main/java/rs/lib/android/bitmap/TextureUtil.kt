/*
 * Converts an Android bitmap into an RsBitmap, first making a scaled copy when its longer side is
 * over maxSize.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import graphics.RsBitmap
import kotlin.math.max

object TextureUtil {
    /**
     * Copies the bitmap's pixels, scaled down so that neither side exceeds maxSize.
     */
    fun createBitmap(bitmap: Bitmap, key: String, maxSize: Int): RsBitmap {
        val result = RsBitmap()
        val side = max(bitmap.width, bitmap.height)
        val source = if (side > maxSize) {
            // For a 4000x2000 bitmap and maxSize 1000, k is 0.25 and the copy is 1000x500.
            val k = maxSize.toFloat() / side
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * k).toInt().coerceAtLeast(1), (bitmap.height * k).toInt().coerceAtLeast(1), true)
        } else {
            bitmap
        }
        result.setPixels(source)
        // Only the scaled copy is recycled; the caller's bitmap is left for the caller.
        if (source !== bitmap) source.recycle()
        return result
    }
}

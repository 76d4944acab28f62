/*
 * Converts to an Android bitmap, or gives null once the pixels are released.
 */
package graphics

import android.graphics.Bitmap

object RsBitmapConverter {
    fun toBitmap(bitmap: RsBitmap): Bitmap? {
        if (bitmap.data() == null) return null
        return bitmap.toBitmap()
    }
}

package bitmaps

import android.graphics.Bitmap
import android.graphics.Matrix

object ExifRotator {
    /**
     * The bitmap turned by [degrees] clockwise; the source is recycled when a turned copy is made.
     */
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat())
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }
}

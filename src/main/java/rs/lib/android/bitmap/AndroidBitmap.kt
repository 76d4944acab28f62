package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import graphics.RsBitmap
import rs.lib.mp.RsError

/**
 * Pixels decoded by Android's BitmapFactory.
 */
class AndroidBitmap : RsBitmap() {
    /**
     * Decodes an encoded image, keeping every sampleSize-th pixel in each direction.
     */
    fun load(data: ByteArray, sampleSize: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: throw RsError("decodeError", "Image decode error")
        setPixels(bitmap)
        bitmap.recycle()
    }
}

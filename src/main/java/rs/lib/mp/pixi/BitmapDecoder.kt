/*
 * Decodes encoded image bytes into an RsBitmap by loading them into a new AndroidBitmap with the
 * given sample size.
 */
package rs.lib.mp.pixi

import graphics.RsBitmap
import rs.lib.android.bitmap.AndroidBitmap
import rs.lib.mp.RsError

object BitmapDecoder {
    @Throws(RsError::class)
    fun decode(fileData: ByteArray, sampleSize: Int = 1): RsBitmap {
        val result = AndroidBitmap()
        result.load(fileData, sampleSize)
        return result
    }
}

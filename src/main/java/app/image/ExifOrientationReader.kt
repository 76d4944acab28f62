/*
 * Reads the EXIF orientation tag from an image stream and turns it into a rotation of 0, 90, 180
 * or 270 degrees.
 */
package app.image

import android.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifOrientationReader {
    @Throws(IOException::class)
    fun readOrientation(stream: InputStream?): Int {
        // A null stream throws NullPointerException here; a missing tag reads as
        // ORIENTATION_UNDEFINED.
        val exif = ExifInterface(stream!!)
        val rawOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        return orientationToDegrees(rawOrientation)
    }

    fun orientationToDegrees(rawOrientation: Int): Int {
        val degrees: Int = when (rawOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }

            else -> {
                0
            }
        }
        return degrees
    }
}

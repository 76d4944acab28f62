/*
 * Each open compresses the bitmap's current pixels to JPEG at quality 90 and serves the bytes from
 * memory.
 */
package streams

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * The bitmap as a JPEG.
 */
class BitmapStreamProvider(private val bitmap: Bitmap) : StreamProvider {
    override fun open(): InputStream {
        val output = ByteArrayOutputStream()
        // Quality 90 trades some size for detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        return ByteArrayInputStream(output.toByteArray())
    }
}

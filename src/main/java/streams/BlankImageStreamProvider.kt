package streams

import android.graphics.Bitmap
import android.graphics.Color
import java.io.InputStream

/**
 * A white JPEG of the given size, where no picture is at hand.
 */
class BlankImageStreamProvider(private val width: Int, private val height: Int) : StreamProvider {
    override fun open(): InputStream {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val stream = BitmapStreamProvider(bitmap).open()
        bitmap.recycle()
        return stream
    }
}

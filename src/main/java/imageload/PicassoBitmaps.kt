package imageload

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException

/**
 * Runs a Picasso request on the calling (worker) thread.
 */
object PicassoBitmaps {
    /**
     * The bitmap, or null when the load failed.
     */
    fun fetch(request: RequestCreator): Bitmap? {
        return try {
            request.get()
        } catch (e: IOException) {
            null
        }
    }
}

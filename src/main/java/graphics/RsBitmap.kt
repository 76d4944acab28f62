package graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import rs.lib.mp.RsError
import java.nio.ByteBuffer

/**
 * Pixels in memory, row by row, with 1 (luminance) or 4 (RGBA) bytes a pixel: what a texture
 * uploads.
 */
open class RsBitmap(width: Int = 0, height: Int = 0, private var components: Int = 4) {
    var width: Int = width
        private set

    var height: Int = height
        private set

    private var data: ByteArray? = if (width * height > 0) ByteArray(width * height * components) else null

    fun width(): Int = width

    fun height(): Int = height

    fun components(): Int = components

    fun data(): ByteArray? = data

    /**
     * Decodes an encoded image (PNG, JPEG, WebP) into RGBA pixels.
     */
    fun decode(bytes: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw RsError("decodeError", "Image decode error")
        setPixels(bitmap)
        bitmap.recycle()
    }

    /**
     * Scales the pixels to w x h; filter 0 takes the nearest pixel, else neighbours are blended.
     */
    fun resize(w: Int, h: Int, filter: Int) {
        if (w == width && h == height) return
        val bitmap = toBitmap()
        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, filter != 0)
        setPixels(scaled)
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
    }

    fun release() {
        recycle()
    }

    fun recycle() {
        data = null
    }

    fun dispose() {
        recycle()
    }

    fun setPixels(bitmap: Bitmap) {
        width = bitmap.width
        height = bitmap.height
        components = 4
        val argb8888 = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val buffer = ByteBuffer.allocate(width * height * 4)
        argb8888.copyPixelsToBuffer(buffer)
        data = buffer.array()
        if (argb8888 !== bitmap) argb8888.recycle()
    }

    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = data ?: return bitmap
        val rgba = if (components == 4) pixels else ByteArray(width * height * 4) { i -> if (i % 4 == 3) -1 else pixels[i / 4] }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
        return bitmap
    }
}

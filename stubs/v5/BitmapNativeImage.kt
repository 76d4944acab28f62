// Stand-in for the native image library (no .so here): decodes and scales through Android's Bitmap, the pixel operations in plain Kotlin.
package v5

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer

/**
 * Pixels are RGBA, 4 bytes each; info holds width, height and bytes per pixel.
 */
object BitmapNativeImage : NativeImage {
    override fun getBasicInfo(encoded: ByteArray, output: IntArray): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return false
        output[0] = options.outWidth
        output[1] = options.outHeight
        output[2] = 4
        return true
    }

    override fun loadFromMemory(encoded: ByteArray, encodedLength: Int, output: IntArray): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(encoded, 0, encodedLength) ?: return null
        return toPixels(bitmap.copy(Bitmap.Config.ARGB_8888, false), output)
    }

    override fun resize(pixels: ByteArray, info: IntArray, width: Int, height: Int, quality: Int, useMipmap: Boolean): ByteArray {
        val bitmap = Bitmap.createBitmap(info[0], info[1], Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
        return toPixels(Bitmap.createScaledBitmap(bitmap, width, height, quality > 0), info)
    }

    private fun toPixels(bitmap: Bitmap, info: IntArray): ByteArray {
        val buffer = ByteBuffer.allocate(bitmap.width * bitmap.height * 4)
        bitmap.copyPixelsToBuffer(buffer)
        info[0] = bitmap.width
        info[1] = bitmap.height
        info[2] = 4
        return buffer.array()
    }

    /**
     * Draws the source over the target by the source's alpha; the mode is not told apart.
     */
    override fun blend(source: ByteArray, target: ByteArray, info: IntArray, mode: Int) {
        for (i in 0 until info[0] * info[1]) {
            val p = i * 4
            val alpha = (source[p + 3].toInt() and 0xff) / 255f
            for (c in 0..2) {
                val s = source[p + c].toInt() and 0xff
                val t = target[p + c].toInt() and 0xff
                target[p + c] = (s * alpha + t * (1 - alpha)).toInt().toByte()
            }
        }
    }

    override fun copyChannel(source: ByteArray, target: ByteArray, sourceChannel: Int, targetChannel: Int, mode: Int) {
        for (p in 0 until minOf(source.size, target.size) / 4) {
            target[p * 4 + targetChannel] = source[p * 4 + sourceChannel]
        }
    }

    override fun invert(pixels: ByteArray) {
        for (p in pixels.indices) {
            if (p % 4 != 3) pixels[p] = (255 - (pixels[p].toInt() and 0xff)).toByte()
        }
    }

    /**
     * Pixels of the colour (0xRRGGBB) become fully transparent.
     */
    override fun setTransparentColor(pixels: ByteArray, index: Int, color: Long) {
        val r = (color shr 16 and 0xff).toInt()
        val g = (color shr 8 and 0xff).toInt()
        val b = (color and 0xff).toInt()
        for (p in 0 until pixels.size / 4) {
            val o = p * 4
            if ((pixels[o].toInt() and 0xff) == r && (pixels[o + 1].toInt() and 0xff) == g && (pixels[o + 2].toInt() and 0xff) == b) {
                pixels[o + 3] = 0
            }
        }
    }

    /**
     * A box blur of the radius, run count times, which comes close to a gaussian one.
     */
    override fun gaussianBlur(data: ByteArray, info: IntArray, radius: Int, count: Int) {
        val width = info[0]
        val height = info[1]
        val copy = ByteArray(data.size)
        repeat(count) {
            data.copyInto(copy)
            for (y in 0 until height) for (x in 0 until width) for (c in 0..3) {
                var sum = 0
                var n = 0
                for (dy in -radius..radius) for (dx in -radius..radius) {
                    val sx = x + dx
                    val sy = y + dy
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) continue
                    sum += copy[(sy * width + sx) * 4 + c].toInt() and 0xff
                    n++
                }
                data[(y * width + x) * 4 + c] = (sum / n).toByte()
            }
        }
    }
}

package graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import rs.lib.mp.RsError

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
        // Read as ARGB ints, whose order the API fixes, and stored as RGBA bytes.
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val rgba = ByteArray(width * height * 4)
        for (i in argb.indices) {
            val c = argb[i]
            rgba[i * 4] = (c shr 16).toByte()
            rgba[i * 4 + 1] = (c shr 8).toByte()
            rgba[i * 4 + 2] = c.toByte()
            rgba[i * 4 + 3] = (c ushr 24).toByte()
        }
        data = rgba
    }

    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = data ?: return bitmap
        val argb = IntArray(width * height) { i ->
            if (components == 4) {
                val o = i * 4
                ((pixels[o + 3].toInt() and 0xff) shl 24) or ((pixels[o].toInt() and 0xff) shl 16) or
                    ((pixels[o + 1].toInt() and 0xff) shl 8) or (pixels[o + 2].toInt() and 0xff)
            } else {
                val l = pixels[i].toInt() and 0xff
                (0xff shl 24) or (l shl 16) or (l shl 8) or l
            }
        }
        bitmap.setPixels(argb, 0, width, 0, 0, width, height)
        return bitmap
    }

    val bytesPerPixel: Int
        get() = components

    /**
     * [FORMAT_GRAY] for one luminance byte a pixel, [FORMAT_RGBA] for four.
     */
    val format: Int
        get() = if (components == 1) FORMAT_GRAY else FORMAT_RGBA

    val isRecycled: Boolean
        get() = data == null

    /**
     * A bitmap of one luminance byte a pixel; mode 0 weighs red, green and blue by how bright they
     * look (0.299, 0.587, 0.114).
     */
    fun toGrayscale(mode: Int): RsBitmap {
        val result = RsBitmap(width, height, 1)
        val from = data ?: return result
        val to = checkNotNull(result.data)
        for (p in 0 until width * height) {
            if (components == 1) {
                to[p] = from[p]
                continue
            }
            val o = p * components
            val r = from[o].toInt() and 0xff
            val g = from[o + 1].toInt() and 0xff
            val b = from[o + 2].toInt() and 0xff
            to[p] = (0.299f * r + 0.587f * g + 0.114f * b).toInt().toByte()
        }
        return result
    }

    private var density = 0

    /**
     * Dots per inch the pixels were made for.
     */
    fun setDensity(density: Int) {
        this.density = density
    }

    fun getPixels(): ByteArray? = data

    /**
     * A bitmap of its own with the same pixels.
     */
    fun copy(): RsBitmap {
        val result = RsBitmap(0, 0, components)
        result.width = width
        result.height = height
        result.data = data?.copyOf()
        result.density = density
        return result
    }

    /**
     * Turns a sky mask, opaque where the sky is, into a cut-out: its alpha becomes 0 over the sky
     * and 255 over the ground.
     */
    fun prepare() {
        val pixels = data ?: return
        if (components != 4) return
        for (p in 0 until width * height) {
            pixels[p * 4 + 3] = (255 - (pixels[p * 4 + 3].toInt() and 0xff)).toByte()
        }
    }

    /**
     * Copies a channel of [source], which has the same size, into a channel of this bitmap.
     */
    fun draw(source: RsBitmap, sourceChannel: Int, targetChannel: Int) {
        val from = source.data ?: return
        val to = data ?: return
        for (p in 0 until width * height) {
            to[p * components + targetChannel] = from[p * source.components + sourceChannel]
        }
    }

    /**
     * Draws [source], which has the same size, over this bitmap by the source's alpha; mode 1 also
     * keeps the larger of the two alphas.
     */
    fun drawOnto(source: RsBitmap, mode: Int) {
        val from = source.data ?: return
        val to = data ?: return
        for (p in 0 until width * height) {
            val o = p * 4
            val alpha = (from[o + 3].toInt() and 0xff) / 255f
            for (c in 0..2) {
                val s = from[o + c].toInt() and 0xff
                val t = to[o + c].toInt() and 0xff
                to[o + c] = (s * alpha + t * (1 - alpha)).toInt().toByte()
            }
            if (mode == 1) {
                to[o + 3] = maxOf(from[o + 3].toInt() and 0xff, to[o + 3].toInt() and 0xff).toByte()
            }
        }
    }

    /**
     * Gives the fully transparent pixels the colour (0xRRGGBB), so that filtering at the edge of
     * a cut-out blends toward it.
     */
    fun fill(color: Long) {
        val pixels = data ?: return
        if (components != 4) return
        for (p in 0 until width * height) {
            val o = p * 4
            if (pixels[o + 3].toInt() != 0) continue
            pixels[o] = (color shr 16 and 0xff).toInt().toByte()
            pixels[o + 1] = (color shr 8 and 0xff).toInt().toByte()
            pixels[o + 2] = (color and 0xff).toInt().toByte()
        }
    }

    /**
     * A box blur of [radius] pixels, run [count] times; with a [scale] under 1 it runs on the
     * bitmap scaled down by it, which is quicker and blurs as far.
     */
    fun blur(radius: Int, scale: Float, count: Int) {
        if (radius <= 0) return
        val w = width
        val h = height
        val scaled = scale > 0f && scale < 1f
        if (scaled) resize(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), 1)
        val r = if (scaled) maxOf(1, (radius * scale).toInt()) else radius
        repeat(count) {
            boxBlur(r, 1, 0)
            boxBlur(r, 0, 1)
        }
        if (scaled) resize(w, h, 1)
    }

    private fun boxBlur(radius: Int, dx: Int, dy: Int) {
        val pixels = data ?: return
        val source = pixels.copyOf()
        for (y in 0 until height) for (x in 0 until width) for (c in 0 until components) {
            var sum = 0
            var n = 0
            for (i in -radius..radius) {
                val sx = x + i * dx
                val sy = y + i * dy
                if (sx < 0 || sy < 0 || sx >= width || sy >= height) continue
                sum += source[(sy * width + sx) * components + c].toInt() and 0xff
                n++
            }
            pixels[(y * width + x) * components + c] = (sum / n).toByte()
        }
    }

    companion object {
        const val FORMAT_RGBA = 1
        const val FORMAT_GRAY = 5
    }

    /**
     * The first byte of the pixel at column x, row y (clamped to the bitmap) of a bitmap with
     * [pixelBytes] bytes a pixel.
     */
    fun sample(x: Int, y: Int, pixelBytes: Int): Int {
        val cx = x.coerceIn(0, width - 1)
        val cy = y.coerceIn(0, height - 1)
        return checkNotNull(data)[(cy * width + cx) * pixelBytes].toInt() and 0xff
    }
}

// Stand-in for the sky detection server (a part of LocalServer): the sky mask of an uploaded photo, found by a plain colour rule.
package yo.lib.mp.model.server

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Answers "/q_sky_mask" with the mask of the photo in the multipart field "file": a PNG of the
 * photo's size whose sky is opaque (white) and whose ground is transparent, as the app reads a sky
 * mask (PhotoMasker cuts the opaque part out of the photo). The sky is what reaches down
 * from the top edge in each column while it is bright and blue or bright and grey. A photo without
 * such a sky is answered with the failed status "sky_not_found".
 */
internal object SkyMaskServer {
    fun answer(exchange: HttpExchange) {
        val photo = photoPart(exchange)?.let { ImageIO.read(ByteArrayInputStream(it)) }
        if (photo == null) {
            send(exchange, 400, "text/plain", "Bad Request".toByteArray())
            return
        }
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_INT_ARGB)
        var skyPixels = 0
        for (x in 0 until photo.width) {
            var y = 0
            while (y < photo.height && isSky(photo.getRGB(x, y))) mask.setRGB(x, y++, -1)
            skyPixels += y
        }
        if (skyPixels < photo.width * photo.height / 100) {
            val status = "{\"status\":\"failed\",\"error_code\":\"sky_not_found\",\"task_id\":1,\"file_id\":\"photo\"}"
            send(exchange, 200, "application/json", status.toByteArray())
            return
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(mask, "png", out)
        send(exchange, 200, "image/png", out.toByteArray())
    }

    private fun isSky(rgb: Int): Boolean {
        val r = rgb shr 16 and 0xff
        val g = rgb shr 8 and 0xff
        val b = rgb and 0xff
        val luma = (299 * r + 587 * g + 114 * b) / 1000
        return (b > r && b > g && luma >= 80) || luma >= 190
    }

    private fun photoPart(exchange: HttpExchange): ByteArray? {
        val boundary = (exchange.requestHeaders.getFirst("Content-Type") ?: return null).substringAfter("boundary=", "")
        if (boundary.isEmpty()) return null
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        for (part in text.split(delimiter)) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd == -1 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue
            return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun send(exchange: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

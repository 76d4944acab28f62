// Stand-in for the landscape server's files: photo landscapes (manifest, photo, mask, thumbnail, .yla archive) and built-in landscapes' covers, made from the short id.
package yo.lib.mp.model.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.abs

/**
 * The files of "/l/<short id>/<name>" and "/native/<short id>/cover.jpg". A photo landscape's
 * picture is a sky over a ground whose colours and horizon follow its short id; its mask keeps the
 * ground. Its one view, "main", has its files also under the view's prefix ("main_photo.jpg").
 */
internal object LandscapeFiles {
    private const val WIDTH = 400
    private const val HEIGHT = 300

    /**
     * The content type and bytes of the file at [path]; null when there is no such file.
     */
    fun find(path: String): Pair<String, ByteArray>? {
        val parts = path.removePrefix("/").split("/")
        if (parts.size != 3 || parts[1].isEmpty()) return null
        val id = parts[1]
        if (parts[0] == "native") return if (parts[2] == "cover.jpg") "image/jpeg" to jpeg(picture(id, WIDTH, HEIGHT)) else null
        if (parts[0] != "l") return null
        return when (parts[2].removePrefix("main_")) {
            "landscape.ywlj" -> "application/json" to manifest(id).toByteArray()
            "photo.jpg" -> "image/jpeg" to jpeg(picture(id, WIDTH, HEIGHT))
            "mask.png" -> "image/png" to png(mask(id))
            "thumbnail.jpg" -> "image/jpeg" to jpeg(picture(id, 128, 128))
            "landscape.yla" -> "application/zip" to archive(id)
            else -> null
        }
    }

    private fun horizon(id: String, height: Int): Int = height * (40 + abs(id.hashCode()) % 30) / 100

    private fun manifest(id: String): String =
        "{\"name\":\"Landscape $id\",\"type\":\"picture\",\"version\":1,\"views\":[{\"id\":\"main\",\"width\":$WIDTH,\"height\":$HEIGHT," +
            "\"horizonLevel\":${horizon(id, HEIGHT)}}]}"

    private fun picture(id: String, width: Int, height: Int): BufferedImage {
        val seed = abs(id.hashCode())
        val sky = 0x4080c0 + (seed % 64 shl 8)
        val ground = 0x306020 + (seed % 96 shl 16)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val horizon = horizon(id, height)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, if (y < horizon) sky else ground)
        return image
    }

    private fun mask(id: String): BufferedImage {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val horizon = horizon(id, HEIGHT)
        for (y in horizon until HEIGHT) for (x in 0 until WIDTH) image.setRGB(x, y, -1)
        return image
    }

    private fun jpeg(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

    private fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    private fun archive(id: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (name in listOf("landscape.ywlj", "photo.jpg", "main_photo.jpg", "main_mask.png")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(checkNotNull(find("/l/$id/$name")).second)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}

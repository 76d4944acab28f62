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
 * picture is a sky over a ground whose colours and horizon follow its short id; its mask covers the
 * sky, which the app cuts out of the picture. Its one view, "main", has its files also under the view's prefix ("main_photo.jpg").
 * The landscapes of showcase group 2 (201-204) carry the effects: their main view has a depth map
 * (far at the horizon, near at the bottom), a parallax map (the ground), a river in the lower half
 * of the ground (its water mask), and a "night" view, the picture darkened.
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
        if (hasEffects(id)) when (parts[2]) {
            "night_photo.jpg" -> return "image/jpeg" to jpeg(night(picture(id, WIDTH, HEIGHT)))
            "night_mask.png" -> return "image/png" to png(mask(id))
        }
        return when (val name = parts[2].removePrefix("main_")) {
            "landscape.ywlj" -> "application/json" to manifest(id).toByteArray()
            "photo.jpg" -> "image/jpeg" to jpeg(picture(id, WIDTH, HEIGHT))
            "mask.png" -> "image/png" to png(mask(id))
            "thumbnail.jpg" -> "image/jpeg" to jpeg(picture(id, 128, 128))
            "landscape.yla" -> "application/zip" to archive(id)
            "depth_map.jpg", "parallax_map.jpg" -> if (hasEffects(id)) "image/jpeg" to jpeg(effectMap(id, name)) else null
            "water_mask.png" -> if (hasEffects(id)) "image/png" to png(waterMask(id)) else null
            else -> null
        }
    }

    /** Showcase group 2's landscapes have a night view, depth, parallax and water. */
    fun hasEffects(id: String): Boolean = id.toLongOrNull() in 201L..204L

    private fun horizon(id: String, height: Int): Int = height * (40 + abs(id.hashCode()) % 30) / 100

    private fun manifest(id: String): String {
        val horizon = horizon(id, HEIGHT)
        val effects = if (!hasEffects(id)) "" else
            ",\"depth\":{\"nearMeters\":50,\"farMeters\":2000},\"parallax\":{\"focus\":0.5,\"radius\":{\"x\":0.3,\"y\":0.2},\"speedRps\":0.5}," +
                "\"water\":{\"type\":\"near\",\"color\":\"3a6f8f\",\"horizonLevel\":$horizon,\"riverFlowDirectionDegrees\":90}"
        val night = if (!hasEffects(id)) "" else
            ",{\"id\":\"night\",\"width\":$WIDTH,\"height\":$HEIGHT,\"horizonLevel\":$horizon,\"isNight\":true}"
        return "{\"name\":\"Landscape $id\",\"type\":\"picture\",\"version\":1,\"views\":[{\"id\":\"main\",\"width\":$WIDTH,\"height\":$HEIGHT," +
            "\"horizonLevel\":$horizon$effects}$night]}"
    }

    /** The top of the river in the water mask: halfway down the ground. */
    private fun water(id: String): Int = (horizon(id, HEIGHT) + HEIGHT) / 2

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
        for (y in 0 until horizon) for (x in 0 until WIDTH) image.setRGB(x, y, -1)
        return image
    }

    private fun night(image: BufferedImage): BufferedImage {
        for (y in 0 until image.height) for (x in 0 until image.width) image.setRGB(x, y, image.getRGB(x, y) shr 2 and 0x3f3f3f)
        return image
    }

    /** The depth map, grey from black at the horizon to white at the bottom, or the parallax map, the ground white. */
    private fun effectMap(id: String, name: String): BufferedImage {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val horizon = horizon(id, HEIGHT)
        for (y in horizon until HEIGHT) {
            val v = if (name == "depth_map.jpg") 255 * (y - horizon) / (HEIGHT - horizon) else 255
            for (x in 0 until WIDTH) image.setRGB(x, y, v * 0x010101)
        }
        return image
    }

    private fun waterMask(id: String): BufferedImage {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        for (y in water(id) until HEIGHT) for (x in 0 until WIDTH) image.setRGB(x, y, -1)
        return image
    }

    private fun jpeg(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

    private fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    private fun archive(id: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val effects = if (hasEffects(id)) listOf("depth_map.jpg", "parallax_map.jpg", "water_mask.png", "main_depth_map.jpg", "main_parallax_map.jpg", "main_water_mask.png", "night_photo.jpg", "night_mask.png") else emptyList()
            // The app reads the default view's files without a prefix ("mask.png"), other views' with theirs.
            for (name in listOf("landscape.ywlj", "photo.jpg", "mask.png", "main_photo.jpg", "main_mask.png") + effects) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(checkNotNull(find("/l/$id/$name")).second)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}

package textures

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.Reader

/**
 * The regions of an atlas image, read from its description: a TextureAtlas element with one
 * SubTexture element a region, whose attributes name, x, y, width, height, frameX and frameY are
 * given back as written.
 */
class TextureAtlas private constructor(private val regions: List<Region>) {
    class Region(private val attributes: Map<String, String>) {
        fun name(): String = attributes["name"] ?: ""
        fun x(): String? = attributes["x"]
        fun y(): String? = attributes["y"]
        fun width(): String? = attributes["width"]
        fun height(): String? = attributes["height"]
        fun offsetX(): String? = attributes["frameX"]
        fun offsetY(): String? = attributes["frameY"]
    }

    fun regionCount(): Int = regions.size

    fun region(i: Int): Region = regions[i]

    companion object {
        fun of(regions: List<Region>): TextureAtlas = TextureAtlas(regions)

        fun load(file: File): TextureAtlas = file.reader().use { parse(it) }

        fun parse(reader: Reader): TextureAtlas {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(reader)
            val regions = ArrayList<Region>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "SubTexture") continue
                val attributes = HashMap<String, String>()
                for (i in 0 until parser.attributeCount) {
                    attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                }
                regions.add(Region(attributes))
            }
            return TextureAtlas(regions)
        }
    }
}

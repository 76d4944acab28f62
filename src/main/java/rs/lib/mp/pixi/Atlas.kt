package rs.lib.mp.pixi

import core.DebugFlags
import textures.TextureAtlas

/**
 * Holds named rectangles of one texture. Every region's y is shifted down by offset, so one
 * texture can carry the atlas image below other content.
 */
open class Atlas(val texture: MpTexture, atlas: TextureAtlas, offset: Int) {
    private val regions = mutableMapOf<String, Rect2>()
    init {
        for (i in 0 until atlas.regionCount()) {
            val region = atlas.region(i)
            val name = region.name()

            // Missing or non-integer fields become 0, so a bad entry gives an empty rectangle
            // instead of failing.
            val x = parseIntOrZero(region.x()).toFloat()
            val y = parseIntOrZero(region.y()).toFloat() + offset
            val width = parseIntOrZero(region.width()).toFloat()
            val height = parseIntOrZero(region.height()).toFloat()
            region.offsetX()
            region.offsetY()
            val rect = Rect2(x, y, width, height)

            // A repeated name replaces the earlier rectangle.
            regions[name] = rect
        }
    }

    fun requireRegion(name: String): NamedImage {
        return checkNotNull(findSprite(name))
    }

    fun findSprite(name: String): NamedImage? {
        val region = findTexture(name) ?: return null
        val result = NamedImage(region)
        result.name = name
        return result
    }

    fun requireTexture(name: String): TextureRegion {
        return checkNotNull(findTexture(name))
    }

    fun findRegion(name: String): TextureRegion? = findTexture(name)

    fun findTexture(name: String): TextureRegion? {
        val region = regions[name]
        if (region == null) {
            // In beta builds a missing name throws here, so the require methods never reach
            // checkNotNull.
            if (DebugFlags.beta) throw RuntimeException("BETA, region not found, name=" + name)
            return null
        }
        return TextureRegion(texture, region)
    }

    /**
     * A passed-in list is appended to, not cleared, so its earlier items appear at the front of
     * the returned array.
     */
    fun createTextures(prefix: String = "", result: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        var result = result
        if (result == null) result = ArrayList()
        val names = getNamesWithPrefix(prefix)
        for (name in names) {
            var region = findTexture(name)
            if (region != null) result.add(region)
        }
        return result.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    fun getNamesWithPrefix(prefix: String): List<String> {
        val names = ArrayList<String>()
        for (name in regions.keys) {
            // This is a prefix test. An empty prefix matches every name.
            if (name.indexOf(prefix) != 0) continue
            names.add(name)
        }
        // The order is case-insensitive text order, not numeric: "run10" comes before "run2".
        names.sortWith(RegionNameComparator())
        return names
    }

    fun getRegion(name: String): Rect2? {
        return regions[name]
    }

    fun parseIntOrZero(s: String?): Int {
        var result = 0
        if (s != null && "" != s) {
            try {
                result = s.toInt()
            } catch (_: NumberFormatException) {
            }
        }
        return result
    }

    class RegionNameComparator : Comparator<String?> {
        override fun compare(a: String?, b: String?): Int {
            if (a == null && b == null) return 0
            if (a == null) return -1
            if (b == null) return 1
            return a.compareTo(b, ignoreCase = true)
        }
    }
}

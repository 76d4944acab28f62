/*
 * Caches one style's glyphs by character code and creates missing ones lazily through its
 * GlyphRasterizer. The Renderer calls clearGlyphs when the atlas reloads and releaseGlyphs on
 * disposal; both call update on every glyph and empty the map.
 */
package graphics.sprite

abstract class StyledGlyphCache(private val fontManager: Renderer, private val style: FontStyle) {
    val rasterizer = GlyphRasterizer(fontManager, style)
    private val glyphCache = HashMap<Int, SpriteBase>()

    fun releaseGlyphs() {
        for (entry in glyphCache.entries) {
            entry.value.update()
        }
        glyphCache.clear()
    }

    val ascent: Int
        get() = rasterizer.ascent
    val descent: Int
        get() = rasterizer.descent

    /**
     * Positive line height in pixels, because ascent is negative.
     */
    val lineHeight: Int
        get() = descent - ascent

    fun clearGlyphs() {
        for (entry in glyphCache.entries) {
            entry.value.update()
        }
        glyphCache.clear()
    }

    /**
     * Repeated requests return the same glyph object until the cache is cleared.
     */
    fun getGlyph(c: Char): SpriteBase {
        var spriteBase = glyphCache[c.code]
        if (spriteBase == null) {
            spriteBase = rasterizer.createGlyph(c)
            glyphCache[c.code] = spriteBase
        }
        return spriteBase
    }
}

/*
 * Ties a glyph renderer to one pixi renderer and gives each font style its own cache.
 */
package render

import graphics.sprite.FontStyle
import graphics.sprite.Renderer
import graphics.sprite.StyledGlyphCache
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * The glyph packer of one pixi renderer.
 */
class PixiRendererHolder(private val renderer: MpPixiRenderer) : Renderer() {
    fun getRenderer(): MpPixiRenderer = renderer

    /**
     * Each call makes a new cache; the empty object body only instantiates the abstract class.
     */
    override fun createStyledCache(renderer: Renderer, style: FontStyle): StyledGlyphCache = object : StyledGlyphCache(renderer, style) {}
}

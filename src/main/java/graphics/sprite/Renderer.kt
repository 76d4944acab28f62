package graphics.sprite

import core.Log
import geom.Vector2
import kotlin.math.max
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.UiAtlas

/**
 * Packs the glyphs of all font styles into one shared atlas texture.
 */
abstract class Renderer {
    val reloadSignal = Signal()
    private var texture: UiAtlas? = null
    private var textureWidth = 0
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0
    private var styledCaches = HashMap<FontStyle, StyledGlyphCache>()

    /**
     * The atlas contents were replaced, so every packed glyph is stale.
     */
    private fun onTextureReload() {
        Log.i("FontManager.onTextureReload()")
        cursorX = 0
        // Packing restarts below the reserved offset that setTexture stored in textureWidth.
        cursorY = textureWidth
        rowHeight = 0

        // Caches are emptied before the signal fires, so listeners that lay text out again get
        // freshly packed glyphs.
        for (cache in styledCaches.values) {
            cache.clearGlyphs()
        }

        reloadSignal.dispatch()
    }

    private val reloadHandler: (Any?) -> Unit = {
        onTextureReload()
    }

    /**
     * setTexture(null) also detaches the reload handler from the current texture.
     */
    fun disposeAll() {
        for (cache in styledCaches.values) {
            cache.releaseGlyphs()
        }
        setTexture(null)
    }

    fun getStyledCache(style: FontStyle): StyledGlyphCache {
        var cache = styledCaches[style]
        if (cache == null) {
            cache = createStyledCache(this, style)
            styledCaches[style] = cache
        }
        return cache
    }

    fun getTexture(): MpTexture {
        val atlas = texture ?: throw IllegalStateException("Required value was null.")
        return atlas.texture
    }

    /**
     * Packs regions left to right in rows, with one padding pixel after each region and below each
     * row. A 20x30 region at cursorX 100 returns (100, cursorY), moves cursorX to 121 and raises
     * rowHeight to at least 30.
     */
    fun allocateRegion(size: Size): Vector2 {
        if (cursorX + size.width + 1 >= getTexture().width) {
            // Go to next row, "size + 1" is for adding padding in the last 1 pixel
            cursorX = 0
            cursorY += (rowHeight + 1)
            rowHeight = 0
        }
        if (getTexture().glTextureId != -1) {
            // Bounds are only checked for a texture that exists in GL

            if (cursorY + size.height + 1 >= getTexture().height) {
                // Texture out of bounds
                throw IllegalStateException("Font char subtexture reserved out of bounds")
            }
        }

        val result = Vector2(cursorX.toFloat(), cursorY.toFloat())

        // Track used pixels inside the texture
        cursorX += size.width.toInt() + 1 // 1 = padding

        // Track the max row height inside the texture
        rowHeight = max(size.height.toInt(), rowHeight)
        return result
    }

    fun setTexture(newTexture: UiAtlas?) {
        // Passing the same atlas again keeps the cursor, so glyphs already packed stay valid.
        if (texture == newTexture) {
            return
        }
        // Detaches the old texture so its changes no longer reset this packer.
        texture?.texture?.changeEvent?.remove(reloadHandler)

        texture = newTexture

        newTexture?.let {
            textureWidth = newTexture.reservedOffset
            cursorX = 0
            cursorY = textureWidth
            rowHeight = 0

            newTexture.texture.changeEvent.add(reloadHandler)
        }
    }

    abstract fun createStyledCache(renderer: Renderer, style: FontStyle): StyledGlyphCache

    companion object {}
}

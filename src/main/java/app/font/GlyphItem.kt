package app.font

import android.graphics.Bitmap
import graphics.sprite.SpriteBase

/**
 * One rasterized character: its bitmap until it is uploaded to the glyph atlas, then its region
 * there.
 */
class GlyphItem(var bitmap: Bitmap?) : SpriteBase() {
    /**
     * The glyph is dropped from its cache: the bitmap, if still held, is freed.
     */
    override fun update() {
        bitmap?.recycle()
        bitmap = null
    }
}

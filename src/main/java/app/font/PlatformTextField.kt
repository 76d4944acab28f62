package app.font

import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.Renderer
import rs.lib.mp.pixi.Stage

/**
 * A text label drawn with the platform's fonts, its glyphs packed by the renderer's glyph atlas.
 */
class PlatformTextField(fontManager: Renderer, style: FontStyle) : TextField(fontManager, "", style) {
    /**
     * Uses the glyph atlas of the current stage's renderer.
     */
    constructor(style: FontStyle) : this(Stage.current().renderer.fontManager, style)
}

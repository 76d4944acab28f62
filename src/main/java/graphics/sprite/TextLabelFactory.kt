package graphics.sprite

import app.font.PlatformTextField

object TextLabelFactory {
    fun createTextField(fontManager: Renderer, fontStyle: FontStyle): BlurFilter {
        return PlatformTextField(fontManager, fontStyle)
    }

    /**
     * Uses the PlatformTextField constructor that takes no Renderer.
     */
    fun createDefaultTextField(fontStyle: FontStyle): BlurFilter {
        return PlatformTextField(fontStyle)
    }
}

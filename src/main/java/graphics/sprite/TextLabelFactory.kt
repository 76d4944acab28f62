/*
 * Builds every TextField as a PlatformTextField, either bound to a given Renderer, or to an
 * MpPixiRenderer's fontManager, or through the constructor that takes only a style.
 */
package graphics.sprite

import app.font.PlatformTextField
import rs.lib.mp.pixi.MpPixiRenderer

object TextLabelFactory {
    fun createTextField(fontManager: Renderer, fontStyle: FontStyle): TextField {
        return PlatformTextField(fontManager, fontStyle)
    }

    fun createDefaultTextField(fontStyle: FontStyle): TextField {
        return PlatformTextField(fontStyle)
    }

    fun create(renderer: MpPixiRenderer, fontStyle: FontStyle): TextField = createTextField(renderer.fontManager, fontStyle)

    fun create(fontStyle: FontStyle): TextField = createDefaultTextField(fontStyle)
}

/*
 * Wraps an MpPixiRenderer in a PixiRendererHolder to serve as a Renderer.
 */
package rs.lib.mp.pixi

import graphics.sprite.Renderer
import render.PixiRendererHolder

object RendererFactory {

    fun create(renderer: MpPixiRenderer): Renderer = PixiRendererHolder(renderer)

}

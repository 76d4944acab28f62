/*
 * Subclasses UiAtlasLoader without adding behaviour, passing the renderer and both locators
 * straight to its constructor.
 */
package app.ui.skin

import xml.XmlLocator
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.UiAtlasLoader

class ResourceRenderer(renderer: MpPixiRenderer, pngResourceLocator: XmlLocator, binResourceLocator: XmlLocator) : UiAtlasLoader(renderer, pngResourceLocator, binResourceLocator)

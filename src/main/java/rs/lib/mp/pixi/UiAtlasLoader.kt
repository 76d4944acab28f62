/*
 * Loads the UI texture atlas, picking the density bucket and minimum texture height before the
 * base loader starts. Devices at density 5 use the density 4 atlas, with textureScale set to the
 * ratio of the two scales. createAtlas wraps the result as a UiAtlas, which uiAtlas reads back.
 */
package rs.lib.mp.pixi

import textures.TextureAtlas
import core.Log
import device.DeviceInfo
import xml.XmlLocator
import rs.lib.mp.task.TaskEvent

open class UiAtlasLoader(
    renderer: MpPixiRenderer,
    pngResourceLocator: XmlLocator,
    binResourceLocator: XmlLocator
) :
    AtlasRenderer(renderer, pngResourceLocator, binResourceLocator, 2) {

    /**
     * Defaults to the device density, with 5 lowered to 4.
     */
    @JvmField
    var dpi: Int = getDefaultDpi()

    init {
        textureScale = 1f
        // the highest density is served by the next lower density's atlas, scaled up
        if (DeviceInfo.getDensity() == 5) {
            val sd = ScreenDensity.instance
            // The ratio enlarges the density 4 textures to density 5 size.
            textureScale = sd.getScale(5) / sd.getScale(4)
        }
        setScaleEnabled(true)
    }

    override fun createAtlas(texture: MpTexture, structure: TextureAtlas, index: Int): Atlas {
        Log.info("uiAtlasTexture=" + texture.width + ", " + texture.height + ", ")
        return UiAtlas(texture, structure, index)
    }

    /**
     * The cast holds because createAtlas returns only UiAtlas instances.
     */
    val uiAtlas: UiAtlas get() = getAtlas() as UiAtlas

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
    }

    override fun doInit() {
        val sd = ScreenDensity.instance
        sd.getScale(dpi)
        minHeight = 1024
        // Densities above 2 require 2048 as the minimum height, the rest 1024.
        if (dpi > 2) {
            minHeight = 2048
        }
        Log.info("dpi=" + sd.getName(dpi) + ", minHeight=" + minHeight + ", ")
        super.doInit()
    }

    companion object {
        fun getDefaultDpi(): Int {
            var d = DeviceInfo.getDensity()
            if (d == 5) d = 4
            return d
        }

    }
}

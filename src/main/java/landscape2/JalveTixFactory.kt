package landscape2

import android.content.Context
import android.content.res.Configuration
import core.AppHolder
import resources.ResourceXmlLocator
import xml.XmlLocator
import yo.app.R

/**
 * The UI atlas packaged for a screen density (an index into ScreenDensity's names): its image and
 * its regions (an FbTextureAtlas .bin), raw resources resolved for that density.
 */
object JalveTixFactory {
    private val densityDpis = intArrayOf(120, 160, 240, 320, 480, 640)

    fun uiAtlasImage(dpi: Int): XmlLocator = ResourceXmlLocator(densityContext(dpi), R.raw.ui_atlas_image)

    fun uiAtlasRegions(dpi: Int): XmlLocator = ResourceXmlLocator(densityContext(dpi), R.raw.ui_atlas_regions)

    private fun densityContext(dpi: Int): Context {
        val context = AppHolder.getContext()
        val config = Configuration(context.resources.configuration)
        config.densityDpi = densityDpis[dpi]
        return context.createConfigurationContext(config)
    }
}

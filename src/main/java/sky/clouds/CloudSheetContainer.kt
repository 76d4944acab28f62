/*
 * SkyLayer that creates a CumulusBox and a WeatherPanel lazily on first access and inserts both at
 * index 0 when it is added to the stage. Because the front layer is inserted second, it ends up
 * ahead of the cloud layer in child order. Layout gives each child the container's full size.
 */
package sky.clouds

import rs.lib.mp.pixi.Atlas
import lc.Sky
import sky2.SkyLayer
import weather.clouds.CumulusBox

class CloudSheetContainer(sky: Sky, atlas: Atlas) : SkyLayer(sky) {
    val cloudLayer: SkyLayer by lazy { createCloudLayer(sky, atlas) }

    val frontLayer: WeatherPanel by lazy { createFrontLayer(sky, atlas) }

    private var overlay: SkyLayer? = null

    private fun createCloudLayer(sky: Sky, atlas: Atlas) = CumulusBox(sky, atlas)

    private fun createFrontLayer(sky: Sky, atlas: Atlas) = WeatherPanel(sky, atlas)

    override fun doStageAdded() {
        super.doStageAdded()
        addChildAt(cloudLayer, 0)
        addChildAt(frontLayer, 0)
    }

    override fun onChange(remove: Boolean) {
        // Only the removal case triggers update.
        if (!remove) return
        update()
    }

    override fun doLayout() {
        cloudLayer.setSize(width, height)

        frontLayer.setSize(width, height)

        overlay?.setSize(width, height)
    }
}

package weather.ui

import rs.lib.mp.pixi.Rectangle
import kotlin.math.floor

/**
 * The focus line along the bottom of the forecast panel.
 */
class ForecastHighlight(private val panel: ForecastPanel) : Rectangle() {
    fun refresh() {
        val thickness = floor(2 * panel.requireStage().uiManager.scale)
        setSize(panel.width, thickness)
        y = panel.height - thickness
    }
}

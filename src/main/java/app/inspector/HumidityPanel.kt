package app.inspector

import graphics.sprite.BlurFilter
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Relative humidity row; styling comes from ColorizedView.
 */
class HumidityPanel : ColorizedView() {
    private val humidityLabel: BlurFilter by lazy { createLabel(this) }

    private fun createLabel(p: HumidityPanel): BlurFilter {
        // Placeholder text shown until the first update.
        return p.inspector.createTextField("[humidity]")
    }

    override fun getView(): BlurFilter {
        return humidityLabel
    }

    override fun getTextureName(): String? {
        return WeatherUtil.formatHumidity(inspector.momentModel.weather)
    }
}

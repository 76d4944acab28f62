package app.inspector

import graphics.sprite.BlurFilter
import graphics.sprite.TextLabelFactory
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Inspector item that shows the location's current temperature as a text label.
 */
class TemperatureItem : ColorizedView() {
    /**
     * The label is built on first use, so momentModel must be set before view is read.
     */
    private val label: Lazy<BlurFilter> = lazy { createLabel() }
    private fun createLabel(): BlurFilter {
        return TextLabelFactory.create(momentModel.getTextStyle())
    }

    override val textureName: String
        get() = WeatherUtil.formatTemperature(momentModel.location.weather, false, false)

    override val view: BlurFilter
        get() = label.value
}

package app.inspector

import graphics.sprite.BlurFilter
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Inspector item that shows visibility distance formatted from the location's weather.
 */
class VisibilityItem : ColorizedView() {
    private val label: Lazy<BlurFilter> = lazy { createLabel() }

    private fun createLabel(): BlurFilter {
        return momentModel.createTextLabel("[visibility]")
    }

    override val textureName: String
        get() = WeatherUtil.formatVisibility(momentModel.location.weather)

    override val view: BlurFilter
        get() = label.value
}

package app.inspector

import graphics.sprite.BlurFilter
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Inspector item that shows visibility distance formatted from the location's weather.
 */
class VisibilityItem : ColorizedView() {
    private val label: Lazy<BlurFilter> = lazy { createLabel() }

    private fun createLabel(): BlurFilter {
        return inspector.createTextField("[visibility]")
    }

    override fun getTextureName(): String = WeatherUtil.formatVisibility(inspector.momentModel.weather)

    override fun getView(): BlurFilter = label.value
}

package app.inspector

import graphics.sprite.BlurFilter
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionPart : ColorizedView() {
    /**
     * Created on first access to view, which needs inspector to be set.
     */
    private val textLazy = lazy<BlurFilter> { inspector.createTextField("[description]") }

    override fun getTextureName(): String {
            return WeatherUtil.formatDescription(inspector.moment.weather)
        }

    override fun getView(): BlurFilter {
            return textLazy.value
        }
}

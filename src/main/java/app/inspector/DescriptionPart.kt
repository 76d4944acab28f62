package app.inspector

import graphics.sprite.BlurFilter as TextField
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionPart : ColorizedView() {
    /**
     * Created on first access to view, which needs inspector to be set.
     */
    private val textLazy = lazy<TextField> { inspector.createTextField("[description]") }

    override val text: String
        get() {
            return WeatherUtil.formatDescription(inspector.moment.weather)
        }

    override val view: TextField
        get() {
            return textLazy.value
        }
}

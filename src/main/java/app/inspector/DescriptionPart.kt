/*
 * Returns the moment weather's description, formatted by WeatherUtil, from getTextureName, and
 * supplies one inspector text field that is created on first use.
 */
package app.inspector

import graphics.sprite.TextField
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionPart : ColorizedView() {
    private val textLazy = lazy<TextField> { inspector.createTextField("[description]") }

    override fun getTextureName(): String {
            return WeatherUtil.formatDescription(inspector.moment.weather)
        }

    override fun getView(): TextField {
            return textLazy.value
        }
}

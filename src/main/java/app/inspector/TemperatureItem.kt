/*
 * Shows the current temperature in the inspector's huge font: getTextureName formats
 * inspector.momentModel.weather, and getView returns a text field created on first access.
 */
package app.inspector

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : ColorizedView() {
    private val label: Lazy<TextField> = lazy { createLabel() }
    private fun createLabel(): TextField {
        return TextLabelFactory.createDefaultTextField(inspector.hugeFontStyle)
    }

    override fun getTextureName(): String = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)

    override fun getView(): TextField = label.value
}

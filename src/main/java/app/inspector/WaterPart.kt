/*
 * Shows the water swimming temperature as a localized line in a lazily created inspector text
 * field, hiding the field whenever the current weather or its swimming temperature is missing.
 */
package app.inspector

import graphics.sprite.TextField
import i18n.Localizer
import yo.lib.mp.model.weather.WeatherUtil

class WaterPart : ColorizedView() {
    private val textLazy = lazy<TextField> { inspector.createTextField("[water]") }

    override fun update() {
        val weather = inspector.moment.weather
        // Visibility is set before super.update, so getTextureName sees it and hidden items take
        // no cell in the inspector's layout.
        val have = weather.have && weather.water.swimmingTemperature.isProvided()
        view.isVisible = have
        super.update()
    }

    override fun getTextureName(): String {
            // Hidden items report "?" instead of formatting a temperature that is not provided.
            if (!view.isVisible) return "?"
            val weather = inspector.moment.weather
            val temperature = weather.water.swimmingTemperature
            return Localizer.localize("Water") + " " + WeatherUtil.formatTemperature(weather, temperature, false, false)
        }

    override fun getView(): TextField {
            return textLazy.value
        }
}

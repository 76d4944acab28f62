/*
 * Supplies a ColorizedView subclass with its text field and its text. The field is built through
 * the inspector on first access, and the text is the humidity formatted from the current weather.
 */
package app.inspector

import graphics.sprite.TextField
import yo.lib.mp.model.weather.WeatherUtil

class HumidityPanel : ColorizedView() {
    /**
     * The inspector is set only in attach, so this field must not be read before the item is
     * attached.
     */
    private val humidityLabel: TextField by lazy { createLabel(this) }

    private fun createLabel(p: HumidityPanel): TextField {
        return p.inspector.createTextField("[humidity]")
    }

    override fun getView(): TextField {
        return humidityLabel
    }

    override fun getTextureName(): String? {
        return WeatherUtil.formatHumidity(inspector.momentModel.weather)
    }
}

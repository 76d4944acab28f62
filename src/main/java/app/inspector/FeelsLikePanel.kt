/*
 * Supplies a ColorizedView subclass with its text field and its text. The field is built through
 * the inspector on first access, and the text is the feels-like value formatted from the current
 * weather.
 */
package app.inspector

import graphics.sprite.TextField
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikePanel : ColorizedView() {
    /**
     * The inspector is set only in attach, so this field must not be read before the item is
     * attached.
     */
    private val feelsLikeLabel: TextField by lazy { createLabel(this) }

    private fun createLabel(p: FeelsLikePanel): TextField {
        return p.inspector.createTextField("[feelsLike]")
    }

    override fun getView(): TextField {
        return feelsLikeLabel
    }

    override fun getTextureName(): String? {
        return WeatherUtil.formatFeelsLike(inspector.momentModel.weather)
    }
}

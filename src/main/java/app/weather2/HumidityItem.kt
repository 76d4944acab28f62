/*
 * Shows humidity as one lazily created small text label; the view is built on first access, so
 * createView and disposeView are empty.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityItem: WeatherItem() {
    private val lazyText = lazy(::createText)
    private val text by lazyText

    override fun createView() {
    }

    override fun disposeView() {
    }

    override val view: DisplayObject get() {
        return text
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun updateView() {
        val weather = inspector.momentModel.weather
        val have = weather.have
        // The text changes only when weather data is present; otherwise the label is hidden with
        // its previous text.
        if (have) {
            text.setText(WeatherUtil.formatHumidity(weather))
        }
        text.isVisible = have
        applyColors()
    }

    private fun createText(): TextField {
        val text = TextLabelFactory.create(inspector.smallFontStyle)
        text.alignment = 0
        return text
    }

    private fun applyColors() {
        text.multColor = inspector.textColor
        text.alpha = inspector.textAlpha
    }

}

/*
 * Shows the feels-like temperature as one small text label, built lazily on first use, so
 * createView and disposeView have nothing to do.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikeItem: WeatherItem() {
    private val lazyText = lazy(::createText)
    private val text: TextField by lazyText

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
        val have = inspector.momentModel.weather.have
        // Without weather data the label is hidden and keeps its old text; colors are still
        // reapplied.
        text.isVisible = have
        if (have) {
            text.setText(WeatherUtil.formatFeelsLike(inspector.momentModel.weather))
        }
        applyColors()
    }

    private fun createText(): TextField {
        val text = TextLabelFactory.create(inspector.smallFontStyle)
        text.alignment = 0
        return text
    }

    private fun applyColors() {
        val text = text
        text.multColor = inspector.textColor
        text.alpha = inspector.textAlpha
    }

}

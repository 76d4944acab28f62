package app.weather2

import graphics.sprite.BlurFilter
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * One-line humidity label, created lazily on first use.
 */
class HumidityItem: WeatherItem() {
    private val lazyText = lazy(::createText)
    private val text by lazyText

    override fun computeModel() {
    }

    override fun dispose() {
    }

    override fun view(): DisplayObject {
        return text
    }

    override fun postComputeModel() {
        applyColors()
    }

    override fun updateModel() {
        val weather = host().model.weather
        val have = weather.have
        if (have) {
            text.setText(WeatherUtil.formatHumidity(weather))
        }
        // Without weather data the old text is left in place and only hidden.
        text.isVisible = have
        applyColors()
    }

    private fun createText(): BlurFilter {
        val text = TextLabelFactory.create(host().resources)
        text.alignment = 0
        return text
    }

    private fun applyColors() {
        text.multColor = host().multColor
        text.alpha = host().alpha
    }

}

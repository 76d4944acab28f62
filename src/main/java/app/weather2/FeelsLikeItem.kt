package app.weather2

import graphics.sprite.BlurFilter
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * One-line "feels like" label; the text is created lazily on first use.
 */
class FeelsLikeItem: WeatherItem() {
    private val lazyText = lazy(::createText)
    private val text: BlurFilter by lazyText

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
        val have = host().model.weather.have
        // Without weather data the label is hidden and keeps its old text.
        text.isVisible = have
        if (have) {
            text.setText(WeatherUtil.formatFeelsLike(host().model.weather))
        }
        applyColors()
    }

    private fun createText(): BlurFilter {
        val text = TextLabelFactory.create(host().resources)
        text.alignment = 0
        return text
    }

    private fun applyColors() {
        val text = text
        text.multColor = host().multColor
        text.alpha = host().alpha
    }

}

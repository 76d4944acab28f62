package app.inspector

import graphics.sprite.BlurFilter
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Feels-like temperature row; styling comes from ColorizedView.
 */
class FeelsLikePanel : ColorizedView() {
    private val feelsLikeLabel: BlurFilter by lazy { createLabel(this) }

    private fun createLabel(p: FeelsLikePanel): BlurFilter {
        // Placeholder text shown until the first update.
        return p.inspector.createTextField("[feelsLike]")
    }

    override fun getView(): BlurFilter {
        return feelsLikeLabel
    }

    override fun getTextureName(): String? {
        return WeatherUtil.formatFeelsLike(inspector.momentModel.weather)
    }
}

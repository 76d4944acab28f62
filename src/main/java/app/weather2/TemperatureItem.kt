/*
 * Shows the formatted temperature of the moment model's weather in one text label. Its colour and
 * alpha are applied on each update and on each style change.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem() : WeatherItem() {
    /**
     * The label is created lazily because it needs the inspector's font style, and the inspector
     * is only set by attach; the first read of view happens there.
     */
    private val temperatureLabelLazy = lazy(this::createTemperatureLabel)

    override val view: DisplayObject
        get() = temperatureLabel

    private val temperatureLabel: TextField
        get() = temperatureLabelLazy.value

    private fun createTemperatureLabel(): TextField {
        return TextLabelFactory.createDefaultTextField(inspector.temperatureFontStyle)
    }

    override fun createView() {
    }

    private fun applyColors() {
        temperatureLabel.setMultColor(inspector.textColor)
        temperatureLabel.setAlpha(inspector.textAlpha)
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun disposeView() {
    }

    override fun updateView() {
        val temperatureText = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)
        temperatureLabel.setText(temperatureText)
        applyColors()
    }
}

package app.inspector

import core.Platform
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import app.services.CrashlyticsFacade
import units.TemperatureFormatter
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.Wind
import kotlin.math.abs

class WindPanel : InspectorItem() {
    /**
     * The view is built on first access, after attach has set the inspector whose font styles it
     * needs.
     */
    private val view: WindView by lazy {
        createView(this)
    }

    /**
     * Update fills a WindView with speed, gusts, unit and direction from the current weather and
     * chooses which of its parts are visible. The four display cases are missing data, calm,
     * variable direction and a known direction. A NaN speed is reported to crash logging through a
     * main-thread post instead of being shown. ApplyColors restyles all parts and is the whole of
     * refresh.
     */
    private fun createView(panel: WindPanel): WindView {
        return WindView(panel.inspector)
    }

    private fun reportNaNWind(wind: Wind) {
        CrashlyticsFacade.setString("wind", wind.toString())
        CrashlyticsFacade.recordException(IllegalStateException("windSpeed is NaN"))
    }

    private fun applyColors() {
        val color = inspector.getTextColor()
        val alpha = inspector.getTextAlpha()
        // The arrow image is reset to white each time, and only its alpha follows the text style.
        view.arrow.getImage().setColor(0xffffff)
        val arrow = view.arrow
        arrow.getImage().setAlpha(alpha)
        view.speedLabel.setMultColor(color)
        view.speedLabel.setAlpha(alpha)
        view.directionLabel.setMultColor(color)
        view.directionLabel.setAlpha(alpha)
        view.unitLabel.setMultColor(color)
        view.unitLabel.setAlpha(alpha)
    }

    override fun createChildren() {}

    override fun destroyChildren() {
    }

    override fun getRoot(): DisplayObject {
        return view
    }

    override fun refresh() {
        applyColors()
    }

    override fun update() {
        var showArrow = false
        val model = inspector.momentModel
        val wind = model.weather.wind
        val windSpeed = wind.speed.value
        // When there is an error or no weather, every label is hidden and showArrow stays false,
        // so the view shows nothing.
        if (wind.error != null || !model.weather.have) {
            view.speedLabel.setVisible(false)
            view.directionLabel.setVisible(false)
            view.unitLabel.setVisible(false)
        } else {
            view.directionLabel.setVisible(true)
            // A calm wind shows only the direction label, with the word "Calm".
            if (wind.speed.calm) {
                view.speedLabel.setVisible(false)
                view.unitLabel.setVisible(false)
                view.directionLabel.text = Localizer.translate("Calm")
            } else {
                var rawValue: String

                if (!java.lang.Float.isNaN(windSpeed)) {
                    rawValue = TemperatureFormatter.formatValue("wind_speed", abs(windSpeed), false)
                } else {
                    rawValue = ""
                    // The speed text is left empty and the NaN is reported later on the main
                    // thread.
                    Platform.getMainThread().post { reportNaNWind(wind) }
                }

                var gutsSpeed = wind.gustsSpeed.value
                if (!java.lang.Float.isNaN(gutsSpeed)) {
                    var absGutsSpeed = abs(gutsSpeed)
                    var absSpeed = abs(windSpeed)
                    // For example, a speed of 5 with gusts of 9 becomes "5-9". If the speed is
                    // NaN, delta is NaN, the comparison is false, and the gusts are skipped.
                    var delta = abs(absSpeed - absGutsSpeed)
                    if (delta > 0.01) {
                        // skip the gusts when they format the same as the speed
                        var rawGutsSpeedValue = TemperatureFormatter.formatValue("wind_speed", absGutsSpeed, false)
                        if (rawGutsSpeedValue != rawValue) {
                            rawValue = rawValue + "-" + rawGutsSpeedValue
                        }
                    }

                }

                var rawUnit = TemperatureFormatter.getUnitSystem().getUnit("wind_speed")
                var direction = wind.direction
                // For a variable direction, the speed and unit are joined into the unit label, the
                // speed label is hidden, and the arrow stays hidden.
                if (direction.variable) {
                    view.speedLabel.setVisible(false)
                    // If the unit system has no wind_speed unit, the !! throws.
                    view.unitLabel.text = rawValue + " " + TemperatureFormatter.formatUnit(rawUnit!!)
                    view.unitLabel.setVisible(true)
                    view.directionLabel.text = Localizer.translate("Variable")
                } else {
                    var windDirection = direction.value
                    // The direction in degrees is converted to radians, so 90° becomes about 1.571
                    // rad.
                    view.arrow.setAngle((windDirection * Math.PI / 180).toFloat())
                    view.unitLabel.text = TemperatureFormatter.formatUnit(rawUnit!!)
                    view.unitLabel.setVisible(true)
                    view.directionLabel.text = WeatherUtil.formatWindDirection(windDirection, true, false)
                    view.speedLabel.text = rawValue
                    view.speedLabel.setVisible(true)
                    showArrow = true
                }
            }
        }
        // Only the branch with a known direction sets showArrow, so the other cases hide the
        // arrow.
        view.arrow.setVisible(showArrow)
        applyColors()
        view.invalidate()
    }
}

package weather

import app.ui.button.PressButton
import rs.lib.mp.event.Event
import units.TemperatureFormatter
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The moment's weather in one line, its temperature and description, for the tablet's
 * inspector; a clickable one can be pressed.
 */
class WeatherModel(private val momentModel: MomentModel) : PressButton() {
    var isClickable: Boolean
        get() = isPressable
        set(value) {
            isPressable = value
        }

    private val momentListener: (Event) -> Unit = { showWeather() }

    /** Units chosen in the settings redraw the line. */
    private val unitsListener: (Unit) -> Unit = { threadController.post { showWeather() } }

    private fun showWeather() {
        val weather = momentModel.weather
        setText(WeatherUtil.formatTemperature(weather, true) + "  " + WeatherUtil.formatDescription(weather))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(momentListener)
        TemperatureFormatter.onChange.add(unitsListener)
        showWeather()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        TemperatureFormatter.onChange.remove(unitsListener)
        super.doStageRemoved()
    }
}

/*
 * Owns a location and its moment model for a window. At creation it applies the model's debug
 * season and weather, turns on weather auto update and starts live astro tracking; dispose
 * releases the moment model before the location.
 */
package window

import core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel

class LocationSession(clientItem: String) {
    val location: Location = Location(YoModel.locationManager, clientItem)

    val momentModel: MomentModel = MomentModel(location, "main moment model")

    init {
        momentModel.day.setDebugSeasonId(YoModel.debugSeasonId)
        momentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        setWeatherAutoUpdate(true)
        momentModel.astro.setLiveTracking(true)
    }

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }

    /**
     * The moment model runs only while the window's content is started.
     */
    fun setContentStarted(value: Boolean) {
        momentModel.setEnabled(value)
    }

    fun setWeatherAutoUpdate(value: Boolean) {
        // The debug flag overrides the request, so auto update stays off for both current weather
        // and forecast whenever the flag is set.
        val enable = if (DebugFlags.weatherAutoUpdateDisabled) false else value
        val weather = location.weather
        weather.current.isAutoUpdate = enable
        weather.forecast.setAutoUpdate(enable)
    }

    /** The info of the location's main place. */
    fun getMainInfo(): LocationInfo = location.requireMainInfo()
}

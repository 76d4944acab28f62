/*
 * Turns the server's weather node into a moment's weather and its alert report; the base record's
 * readWeatherJson calls readWeatherNode after taking the provider and station, and clone gives the
 * copy its own weather.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The current weather of a location; it stays up to date for 15 minutes.
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {

    var weather = MomentWeather()
        private set

    var alertReport: WeatherAlertReport? = null
        private set

    override val defaultExpiresMs: Long = 15 * 60 * 1000L

    override fun readWeatherNode(node: JsonObject?) {
        // A fresh object each read; a null node leaves it empty.
        val weather = MomentWeather()
        if (node != null) weather.readJson(node)
        this.weather = weather
        alertReport = WeatherAlertReport.readJson(locationId, JsonHelper.getObject(node, "alerts"))
    }

    override fun clone(): Any {
        // The base clone is shallow, so weather is replaced with a copy; alertReport stays shared.
        val record = super.clone() as CurrentWeatherRecord
        val weather = MomentWeather()
        weather.setContent(this.weather)
        record.weather = weather
        return record
    }
}

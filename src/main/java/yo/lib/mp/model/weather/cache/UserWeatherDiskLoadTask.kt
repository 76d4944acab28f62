package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.weather.WeatherManager

/**
 * Reads the user weather kept in the options database into [WeatherManager.userWeather]; nothing
 * changes when none was kept.
 */
class UserWeatherDiskLoadTask : Task2() {
    override fun doStart() {
        val row = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap(KEY).executeAsOneOrNull()
        if (row != null) {
            WeatherManager.userWeather.readJson(JsonHelper.parseElement(row.json) as JsonObject)
        }
        done()
    }

    companion object {
        const val KEY = "userWeather"
    }
}

package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.part.WeatherLink

/**
 * A forecast (or nowcasting) of a location as linked intervals; it stays up to date for an hour.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {

    var intervals: List<WeatherInterval> = emptyList()
        private set

    val link = WeatherLink()

    /**
     * End of the last interval, GMT milliseconds.
     */
    var finish: Long = 0
        private set

    /**
     * When the provider made the forecast, GMT milliseconds; 0 when not given.
     */
    var updateTime: Long = 0
        private set

    override val defaultExpiresMs: Long = 60 * 60 * 1000L

    override fun readWeatherNode(node: JsonObject?) {
        link.readJson(JsonHelper.getObject(node, "link"))
        updateTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObject(node, "updateTime"), "value"))
        val list = ArrayList<WeatherInterval>()
        JsonHelper.getArray(node, "intervals")?.forEach { element ->
            val intervalNode = element as JsonObject
            val interval = WeatherInterval()
            interval.requestId = requestId
            interval.updateTime = updateTime
            interval.start = TimeUtils.parseTime(JsonHelper.getString(intervalNode, "start"))
            interval.end = TimeUtils.parseTime(JsonHelper.getString(intervalNode, "end"))
            interval.weather.readJson(intervalNode)
            list.lastOrNull()?.next = interval
            list.add(interval)
        }
        intervals = list
        finish = list.lastOrNull()?.end ?: 0L
    }
}

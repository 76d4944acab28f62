package yo.lib.mp.model.weather.cache

import rs.lib.mp.task.Task2
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Finds the cached record of a request; [record] is null when there is none.
 */
class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task2() {
    var record: WeatherCacheRecord? = null
        private set

    override fun doStart() {
        WeatherManager.cache.asyncRequestRecord(request) { value ->
            record = value
            done()
        }
    }
}

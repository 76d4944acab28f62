package weather

import rs.lib.mp.task.Task2
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherManager

/**
 * Drops the weather cache records downloaded more than [MAX_AGE_MS] ago.
 */
class WeatherCachePurgeTask : Task2() {
    override fun doStart() {
        WeatherManager.cache.purge(MAX_AGE_MS)
        done()
    }

    companion object {
        const val MAX_AGE_MS = 8 * TimeUtils.DAY_MS
    }
}

package yo.lib.mp.model.weather.util

import yo.lib.mp.model.weather.WeatherInterval

/**
 * The intervals, in their order, that overlap the time from [fromGmt] to [toGmt].
 */
fun findForecastIntervalsFor(intervals: List<WeatherInterval>, fromGmt: Long, toGmt: Long): List<WeatherInterval> {
    return intervals.filter { it.end > fromGmt && it.start < toGmt }
}

package app.geo

import astro.SunMoonStateComputer
import earth.EarthPosition
import time.TimeUtils

/**
 * The GMT time of the sun's highest point at [position] in the day that follows [localTime], a
 * local time [timeZone] hours from GMT; found to the minute.
 */
fun SunMoonStateComputer.findNextSunMoonTime(localTime: Long, timeZone: Float, position: EarthPosition): Long {
    val start = TimeUtils.localToGmt(localTime, timeZone)
    var result = start
    var maxElevation = Double.NEGATIVE_INFINITY
    var time = start
    while (time < start + TimeUtils.DAY_MS) {
        setTime(time)
        val elevation = computeSunState(position).elevation
        if (elevation > maxElevation) {
            maxElevation = elevation
            result = time
        }
        time += TimeUtils.MINUTE_MS
    }
    return result
}

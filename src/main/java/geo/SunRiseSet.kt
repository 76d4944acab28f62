package geo

import earth.EarthPosition
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sunrise and sunset of one day at a place, by the sunrise equation (sun centre 0.833 degree
 * below the horizon). [dayStartGmt] is the GMT time of the local midnight that starts the day;
 * both times are milliseconds after it, or -1 when the sun does not rise or set that day.
 */
class SunRiseSet(position: EarthPosition, dayStartGmt: Long, timeZone: Float, val name: String) {
    private var riseTime = -1L
    private var setTime = -1L

    init {
        val noonJulianDay = (dayStartGmt + 12 * 3600000L) / 86400000.0 + 2440587.5
        val meanNoon = Math.round(noonJulianDay - 2451545.0) + 0.0008 - position.longitude / 360.0
        val m = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360.0)
        val center = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val lambda = Math.toRadians((Math.toDegrees(m) + center + 180.0 + 102.9372) % 360.0)
        val transit = 2451545.0 + meanNoon + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        val declination = asin(sin(lambda) * sin(Math.toRadians(23.44)))
        val latitude = Math.toRadians(position.latitude)
        val cosHourAngle = (sin(Math.toRadians(-0.833)) - sin(latitude) * sin(declination)) /
            (cos(latitude) * cos(declination))
        if (cosHourAngle in -1.0..1.0) {
            val hourAngleDays = Math.toDegrees(acos(cosHourAngle)) / 360.0
            riseTime = toGmt(transit - hourAngleDays) - dayStartGmt
            setTime = toGmt(transit + hourAngleDays) - dayStartGmt
        }
    }

    private fun toGmt(julianDay: Double): Long = ((julianDay - 2440587.5) * 86400000.0).toLong()

    fun getRiseTime(): Long = riseTime

    fun getSetTime(): Long = setTime
}

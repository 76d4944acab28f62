package app.geo

import earth.EarthPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Where the sun stands in the sky at a place and time, to a fraction of a degree
 */
class PositionCalculator {
    /**
     * [elevation] above the horizon and [azimuth] from north through east, in degrees
     */
    class SunPosition(@JvmField val elevation: Double, @JvmField val azimuth: Double) {
        /**
         * The [elevation]
         */
        val value: Double
            get() = elevation
    }

    private var time = 0L

    /**
     * The time (GMT, ms) that positions are computed for
     */
    fun setTime(time: Long) {
        this.time = time
    }

    fun getSunPosition(position: EarthPosition): SunPosition {
        val d = time / 86_400_000.0 + 2440587.5 - 2451545.0
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val rightAscension = atan2(cos(e) * sin(l), cos(l))
        val declination = asin(sin(e) * sin(l))
        val siderealDegrees = (18.697374558 + 24.06570982441908 * d) * 15.0 + position.longitude
        val h = Math.toRadians(siderealDegrees) - rightAscension
        val lat = Math.toRadians(position.latitude)
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(h))
        val azimuth = atan2(-sin(h), tan(declination) * cos(lat) - sin(lat) * cos(h))
        return SunPosition(Math.toDegrees(elevation), (Math.toDegrees(azimuth) + 360.0) % 360.0)
    }

    fun getPosition(position: EarthPosition): SunPosition = getSunPosition(position)
}

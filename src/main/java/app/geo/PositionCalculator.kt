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
        val d = days()
        return horizontal(sunEquatorial(d), d, position)
    }

    /**
     * Where the moon stands, from its ecliptic longitude and latitude to about a quarter of a
     * degree (its parallax of about a degree is left out)
     */
    fun getMoonPosition(position: EarthPosition): SunPosition {
        val d = days()
        return horizontal(moonEquatorial(d), d, position)
    }

    /**
     * The direction of the moon's lit side: the position angle of its bright limb, in degrees
     * from the celestial north through east (about 270 while the moon waxes, 90 while it wanes)
     */
    fun getMoonBrightLimbAngle(): Double {
        val d = days()
        val sun = sunEquatorial(d)
        val moon = moonEquatorial(d)
        val dRa = sun[0] - moon[0]
        val angle = atan2(cos(sun[1]) * sin(dRa), sin(sun[1]) * cos(moon[1]) - cos(sun[1]) * sin(moon[1]) * cos(dRa))
        return (Math.toDegrees(angle) + 360.0) % 360.0
    }

    private fun days(): Double = time / 86_400_000.0 + 2440587.5 - 2451545.0

    private fun obliquity(d: Double): Double = Math.toRadians(23.439 - 0.00000036 * d)

    /**
     * Right ascension and declination of the sun, radians
     */
    private fun sunEquatorial(d: Double): DoubleArray {
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = obliquity(d)
        return doubleArrayOf(atan2(cos(e) * sin(l), cos(l)), asin(sin(e) * sin(l)))
    }

    /**
     * Right ascension and declination of the moon, radians
     */
    private fun moonEquatorial(d: Double): DoubleArray {
        val t = d / 36525.0
        fun s(degrees: Double) = sin(Math.toRadians(degrees))
        val longitude = 218.32 + 481267.881 * t + 6.29 * s(135.0 + 477198.87 * t) - 1.27 * s(259.3 - 413335.36 * t) +
            0.66 * s(235.7 + 890534.22 * t) + 0.21 * s(269.9 + 954397.74 * t) - 0.19 * s(357.5 + 35999.05 * t) -
            0.11 * s(186.5 + 966404.03 * t)
        val latitude = 5.13 * s(93.3 + 483202.02 * t) + 0.28 * s(228.2 + 960400.89 * t) - 0.28 * s(318.3 + 6003.15 * t) -
            0.17 * s(217.6 - 407332.21 * t)
        val l = Math.toRadians(longitude)
        val b = Math.toRadians(latitude)
        val e = obliquity(d)
        return doubleArrayOf(atan2(sin(l) * cos(e) - tan(b) * sin(e), cos(l)), asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l)))
    }

    private fun horizontal(equatorial: DoubleArray, d: Double, position: EarthPosition): SunPosition {
        val rightAscension = equatorial[0]
        val declination = equatorial[1]
        val siderealDegrees = (18.697374558 + 24.06570982441908 * d) * 15.0 + position.longitude
        val h = Math.toRadians(siderealDegrees) - rightAscension
        val lat = Math.toRadians(position.latitude)
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(h))
        val azimuth = atan2(-sin(h), tan(declination) * cos(lat) - sin(lat) * cos(h))
        return SunPosition(Math.toDegrees(elevation), (Math.toDegrees(azimuth) + 360.0) % 360.0)
    }

    fun getPosition(position: EarthPosition): SunPosition = getSunPosition(position)
}

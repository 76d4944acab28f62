package astro

import earth.EarthPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Position of the sun in the sky of a place at a GMT time, by the low-precision solar
 * coordinates of the Astronomical Almanac (about 0.01 degree between 1950 and 2050).
 * Set the time first, then compute for a place.
 */
class SunMoonStateComputer {
    private var timeGmt = 0L

    fun setTime(time: Long) {
        timeGmt = time
    }

    fun setTimeGmt(time: Long) {
        timeGmt = time
    }

    fun computeSunState(position: EarthPosition): SunState {
        // Days since the J2000.0 epoch (2000-01-01 12:00 TT).
        val d = timeGmt / 86400000.0 + 2440587.5 - 2451545.0
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val eclipticLongitude = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val obliquity = Math.toRadians(23.439 - 0.00000036 * d)
        val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        val siderealDegrees = (18.697374558 + 24.06570982441908 * d) * 15.0 + position.longitude
        val hourAngle = Math.toRadians(siderealDegrees) - rightAscension
        val latitude = Math.toRadians(position.latitude)
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        val azimuth = atan2(sin(hourAngle), cos(hourAngle) * sin(latitude) - tan(declination) * cos(latitude))
        // Azimuth from the north, clockwise.
        return SunState(Math.toDegrees(elevation), (Math.toDegrees(azimuth) + 180.0) % 360.0)
    }

    fun getSunPosition(position: EarthPosition): SunState = computeSunState(position)

    fun computeSunMoonState(position: EarthPosition): SunMoonState {
        return SunMoonState(computeSunState(position).elevation)
    }

    /**
     * Degrees above the horizon and degrees from the north.
     */
    class SunState(val elevation: Double, val azimuth: Double)

    class SunMoonState(val sunAltitude: Double)
}

typealias SunCalculator = SunMoonStateComputer

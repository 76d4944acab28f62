package astro

import app.geo.PositionCalculator
import earth.EarthPosition

/**
 * Position of the sun in the sky of a place at a GMT time, computed by [PositionCalculator].
 * Set the time first, then compute for a place.
 */
class SunMoonStateComputer {
    private val calculator = PositionCalculator()

    fun setTime(time: Long) {
        calculator.setTime(time)
    }

    fun setTimeGmt(time: Long) {
        calculator.setTime(time)
    }

    fun computeSunState(position: EarthPosition): SunState {
        val sun = calculator.getSunPosition(position)
        return SunState(sun.elevation, sun.azimuth)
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

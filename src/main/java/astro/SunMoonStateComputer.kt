package astro

import app.geo.PositionCalculator
import earth.EarthPosition
import kotlin.math.PI
import kotlin.math.cos

/**
 * Positions of the sun and the moon in the sky of a place at a GMT time, computed by
 * [PositionCalculator], and the moon's phase. Set the time first, then compute for a place.
 */
class SunMoonStateComputer {
    private val calculator = PositionCalculator()

    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
        calculator.setTime(time)
    }

    fun setTimeGmt(time: Long) {
        setTime(time)
    }

    fun computeSunState(position: EarthPosition): SunState {
        val sun = calculator.getSunPosition(position)
        return SunState(sun.elevation, sun.azimuth)
    }

    fun getSunPosition(position: EarthPosition): SunState = computeSunState(position)

    fun computeSunMoonState(position: EarthPosition): SunMoonState {
        // Days since a known new moon (2000-01-06 18:14 GMT), within one synodic month.
        val age = ((time - NEW_MOON_GMT) / 86_400_000.0 % SYNODIC_MONTH_DAYS + SYNODIC_MONTH_DAYS) % SYNODIC_MONTH_DAYS
        val monthShare = age / SYNODIC_MONTH_DAYS
        val moon = calculator.getMoonPosition(position)
        return SunMoonState(computeSunState(position), SunState(moon.elevation, moon.azimuth), monthShare,
            (1 - cos(2 * PI * monthShare)) / 2, calculator.getMoonBrightLimbAngle())
    }

    /**
     * Degrees above the horizon and degrees from the north.
     */
    class SunState(val elevation: Double, val azimuth: Double) {
        val altitude: Double get() = elevation
    }

    /**
     * [monthShare] is the share of the lunar month gone since the new moon (0.5 is the full moon);
     * [phase] is the lit share of the moon's disk; [moonAngle] is the position angle of the moon's
     * lit side, degrees from the celestial north through east.
     */
    class SunMoonState(val sun: SunState, val moon: SunState, val monthShare: Double, val phase: Double, val moonAngle: Double) {
        val sunAltitude: Double get() = sun.elevation

        val sunPosition: SunState get() = sun

        val position: SunState get() = sun

        /** The lit share, as the moon's drawing takes it: 0 new, 1 full. */
        val moonPhase: Double get() = phase

        val isMoonGrowing: Boolean get() = monthShare < 0.5
    }

    private companion object {
        const val NEW_MOON_GMT = 947_182_440_000L
        const val SYNODIC_MONTH_DAYS = 29.530588853
    }
}

typealias SunCalculator = SunMoonStateComputer

package app.geo

import earth.EarthPosition

/**
 * The sun's height over a place at a set time; below zero the sun has set
 */
class GeoModel {
    private val calculator = PositionCalculator()

    /**
     * Sets the time (GMT, ms) that [measure] works for
     */
    fun setDistance(time: Long) {
        calculator.setTime(time)
    }

    fun measure(position: EarthPosition): PositionCalculator.SunPosition = calculator.getSunPosition(position)
}

package app.geo

import earth.EarthPosition
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import time.TimeUtils

class PositionCalculatorTest {
    @Test
    fun sunIsUpAtNoonAndDownAtMidnight() {
        val london = EarthPosition(51.5, -0.13)
        val calculator = PositionCalculator()
        calculator.setTime(TimeUtils.toMillis(2024, 6, 21, 12, 0, 0))
        val noon = calculator.getSunPosition(london).elevation
        // Midsummer noon in London: 90 - 51.5 + 23.4 = about 62 degrees.
        assertTrue(noon in 60.0..64.0)
        calculator.setTime(TimeUtils.toMillis(2024, 6, 21, 0, 0, 0))
        assertTrue(calculator.getSunPosition(london).elevation < 0.0)
    }

    @Test
    fun moonCoversTheSunInAnEclipseAndIsLitFromTheSunsSide() {
        val calculator = PositionCalculator()
        // The total eclipse over Dallas, 8 April 2024.
        calculator.setTime(TimeUtils.toMillis(2024, 4, 8, 18, 42, 0))
        val dallas = EarthPosition(32.78, -96.80)
        val sun = calculator.getSunPosition(dallas)
        val moon = calculator.getMoonPosition(dallas)
        assertTrue(abs(sun.elevation - moon.elevation) < 1.0 && abs(sun.azimuth - moon.azimuth) < 1.0)
        // Four days later, in the evening, the waxing moon is lit from the west (270 degrees);
        // two weeks after that, waning in the morning, from the east (90 degrees).
        calculator.setTime(TimeUtils.toMillis(2024, 4, 12, 20, 0, 0))
        assertTrue(calculator.getMoonBrightLimbAngle() in 240.0..300.0)
        calculator.setTime(TimeUtils.toMillis(2024, 4, 26, 5, 0, 0))
        assertTrue(calculator.getMoonBrightLimbAngle() in 60.0..120.0)
    }
}

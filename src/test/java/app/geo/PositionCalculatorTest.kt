package app.geo

import earth.EarthPosition
import org.junit.Assert.assertTrue
import org.junit.Test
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
}

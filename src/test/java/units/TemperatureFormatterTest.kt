/*
 * Checks that TemperatureFormatter formats values in the units of the chosen system and signals
 * onChange once when the system changes.
 */
package units

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TemperatureFormatterTest {
    /** The app start of an earlier test may have chosen the locale's system. */
    @Before
    @After
    fun backToMetric() {
        // This runs both before and after each test, so every test starts and ends in metric.
        TemperatureFormatter.setUnitSystem("metric")
    }

    @Test
    fun valuesComeInTheChosenSystemsUnits() {
        var changes = 0
        TemperatureFormatter.onChange.add { changes++ }
        // With the flag false, 21.4 is rounded to 21 and shown with only the degree sign.
        assertEquals("21°", TemperatureFormatter.formatValue("temperature", 21.4f, false))
        assertEquals("3.5 km", TemperatureFormatter.formatValue("distance", 3500f, true))

        TemperatureFormatter.setUnitSystem("us")
        assertEquals(1, changes)
        // 21 °C is 69.8 °F, which shows rounded as 70.
        assertEquals("70°F", TemperatureFormatter.formatValue("temperature", 21f, true))
        // A wind speed of 5 reads as 11 mph, which matches 5 m/s: 5 × 2.237 ≈ 11.2, rounded down
        // to 11.
        assertEquals("11 mph", TemperatureFormatter.formatValue("wind_speed", 5f, true))
        // inches of mercury stay near 30: two decimals tell 1001 mb from 1013 mb
        assertEquals("29.56 inHg", TemperatureFormatter.formatValue("pressure", 1001f, true))
        // The system looked up by "russia" reports the same key back.
        assertEquals("russia", TemperatureFormatter.getUnitSystem("russia").key())
    }
}

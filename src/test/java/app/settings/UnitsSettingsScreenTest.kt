package app.settings

import org.robolectric.RuntimeEnvironment
import app.preference.SelectPreference
import core.AppHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import units.TemperatureFormatter

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UnitsSettingsScreenTest {
    @After
    fun backToMetric() {
        TemperatureFormatter.setUnitSystem("metric")
    }

    @Test
    fun editingOneUnitSwitchesToCustomAndKeepsTheOthers() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        TemperatureFormatter.setUnitSystem("metric")
        val screen = UnitsSettingsScreen()
        screen.start()
        val wind = screen.findItem("wind_speed") as SelectPreference
        assertEquals("m/s", wind.valueEvent.value)

        wind.valueEvent.value = "mph"

        assertEquals("custom", (screen.findItem("unit_system") as SelectPreference).valueEvent.value)
        assertEquals("11 mph", TemperatureFormatter.formatValue("wind_speed", 5f, true))
        assertEquals("21°C", TemperatureFormatter.formatValue("temperature", 21f, true))
        assertEquals("mph", TemperatureFormatter.getUnitSystem("custom").get("wind_speed"))
    }
}

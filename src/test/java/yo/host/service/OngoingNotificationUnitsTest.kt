/*
 * Checks, under Robolectric and against a local test server, that the ongoing notification's title
 * follows the temperature unit system. One test resets the formatter directly; the other drives
 * the units settings screen's preference listeners. Both start through
 * OngoingNotificationTest.switchOn, which takes a block that sets the starting unit system and
 * returns a function that reads the current title, possibly null. Each test then idles until the
 * title's last letter changes, and checks the result.
 */
package yo.host.service

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import units.TemperatureFormatter
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.host.ui.options.CustomListPreference
import yo.host.ui.options.UnitsSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The ongoing notification shows the home's temperature in the units chosen in the settings.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationUnitsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTemperatureFollowsTheUnitsChosenInTheSettings() {
        // Starting in "us" units means the later switch to metric shows as the title losing its
        // trailing F.
        val title = OngoingNotificationTest.switchOn(local) { TemperatureFormatter.setUnitSystem("us") }

        // The units screen resets the formatter to the system picked there.
        TemperatureFormatter.resetUnitSystem("metric")
        // The wait is on the F going away, not on a C appearing, so the assertion below compares
        // the exact text with WeatherUtil's own formatting.
        idleUntil { false == title()?.endsWith("F") }

        // The expected title is formatted from the same current weather the notifications
        // controller holds; the !! relies on switchOn having set the controller.
        val weather = Host.notificationsController!!.location.weather.current.weather
        assertEquals(WeatherUtil.formatTemperature(weather, true), title())
    }

    /** Each unit picked on the units screen (the first makes the system "custom") redraws the notification. */
    @Test
    fun theTemperatureFollowsAUnitPickedOnTheUnitsScreen() {
        val title = OngoingNotificationTest.switchOn(local) { TemperatureFormatter.setUnitSystem("metric") }
        idleUntil { title()?.endsWith("C") == true }
        // The settings fragment sits in android.R.id.content, and the main looper is idled so the
        // fragment is attached before findPreference is called.
        val activity = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as UnitsSettingsActivity.UnitsSettingsFragment

        checkNotNull(fragment.findPreference<CustomListPreference>("wind_speed")).callChangeListener("km/h")
        shadowOf(Looper.getMainLooper()).idle()
        checkNotNull(fragment.findPreference<CustomListPreference>("temperature")).callChangeListener("f")
        idleUntil { title()?.endsWith("F") == true }

        assertEquals(true, title()?.endsWith("F"))
        // The formatter's unit system is process-wide, so it is put back to metric for the tests
        // that follow.
        TemperatureFormatter.setUnitSystem("metric")
    }
}

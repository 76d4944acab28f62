/*
 * Exercises the units settings screen and TemperatureFormatter together. One test changes the wind
 * speed list through its change listener. It expects the unit system list to switch to custom and
 * the formatter to print 5 m/s as 18 km/h. Another picks a system, tears the screen down and
 * checks that a fresh options load restores it. The third saves the screen's state with the wind
 * list opened, rebuilds it before the host load finishes, and checks that only the page fragment
 * returns and its list still takes a pick. The After method resets the formatter to metric because
 * its unit system persists across tests.
 */
package yo.host.ui.options

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.host3.Host
import core.AppHolder
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import units.TemperatureFormatter
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UnitsSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun backToMetric() {
        TemperatureFormatter.setUnitSystem("metric")
    }

    @Test
    fun choosingAUnitInTheListChangesTheFormatter() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // Metric is set first, so the wind list starts at m/s.
        TemperatureFormatter.setUnitSystem("metric")
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val activity = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as UnitsSettingsActivity.UnitsSettingsFragment
        val wind = checkNotNull(fragment.findPreference<CustomListPreference>("wind_speed"))
        assertEquals("m/s", wind.value)

        // The listener is called directly with the new value; no dialog is involved.
        wind.callChangeListener("km/h")

        // Picking one unit outside the system's own set is expected to mark the system as custom.
        assertEquals("custom", checkNotNull(fragment.findPreference<CustomListPreference>("unit_system")).value)
        // 5 m/s times 3.6 is 18 km/h, so the value must now be converted and labelled in km/h.
        assertEquals("18 km/h", TemperatureFormatter.formatValue("wind_speed", 5f, true))
    }

    @Test
    fun theChosenUnitSystemIsKeptAfterARestart() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        // The in-memory system starts as us, so choosing uk below is a real change.
        TemperatureFormatter.setUnitSystem("us")
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val controller = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as UnitsSettingsActivity.UnitsSettingsFragment
        checkNotNull(fragment.findPreference<CustomListPreference>("unit_system")).callChangeListener("uk")
        // The activity is torn down before the reload, as it would be when the process ends.
        controller.pause().stop().destroy()

        // a new process starts with the metric system and reads the stored options
        TemperatureFormatter.setUnitSystem("metric")
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        // If the load did not restore the stored choice, the key would still be metric from the
        // reset above.
        assertEquals("uk", TemperatureFormatter.currentUnitSystem().key())
    }

    /**
     * The app gone while the wind speed list was open: the page made again before the new
     * process's host has loaded is made anew, and its list, opened again, takes a pick.
     */
    @Test
    fun aUnitsListOpenWhenTheAppWasGoneIsClosedWithItsPage() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        TemperatureFormatter.setUnitSystem("metric")
        // the process the app had, its host loaded
        Host.attachApplication(object : Application() { init { attachBaseContext(RuntimeEnvironment.getApplication()) } })
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val gone = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        fun page(activity: UnitsSettingsActivity) = activity.supportFragmentManager.findFragmentById(android.R.id.content) as UnitsSettingsActivity.UnitsSettingsFragment
        // The wind_speed row is clicked, so its list is open when the state is saved next.
        checkNotNull(page(gone.get()).findPreference<CustomListPreference>("wind_speed")).performClick()
        val state = Bundle()
        // saveInstanceState between pause and stop records the bundle that setup(state) hands to
        // the rebuilt activity.
        gone.pause().saveInstanceState(state).stop().destroy()

        // The second host gets the Robolectric application itself. Its load is finished only after
        // setup(state), so the activity is rebuilt from saved state before the host has loaded.
        Host.attachApplication(RuntimeEnvironment.getApplication())
        val again = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup(state)
        Host.onLoadFinished()
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment manager must hold exactly the page fragment; any other restored fragment
        // would make this list longer.
        assertEquals(listOf(page(again.get())), again.get().supportFragmentManager.fragments)
        checkNotNull(page(again.get()).findPreference<CustomListPreference>("wind_speed")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // The same 18 km/h as in the first test shows the pick reached the formatter.
        assertEquals("18 km/h", TemperatureFormatter.formatValue("wind_speed", 5f, true))
    }
}

/*
 * Checks the leanback guided step that picks the forecast provider. A location's info is first
 * loaded through the local server rule and then selected, and the step is added to a bare
 * FragmentActivity. Its first action must read "Default" and start checked. Clicking the action
 * titled with the display name of "foreca" must close the step and store that id for "forecast".
 * The finally block clears the stored id so later tests see the default again.
 */
package guidance

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastSettingsFragmentTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun clickedProviderBecomesTheForecastProviderWhenTheStepCloses() {
        YoModel.locationManager.start()
        // The info for this id is loaded before the id is selected on the next line.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2964574").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:2964574")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // GuidedStepSupportFragment inflates its views with attributes from this theme.
        activity.setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep)
        val step = ForecastSettingsFragment()
        GuidedStepSupportFragment.add(activity.supportFragmentManager, step)
        // Runs the pending main-looper work so the fragment transaction commits and the step
        // builds its actions.
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertEquals("Default", step.actions[0].title)
            assertTrue(step.actions[0].isChecked)
            // The action is found by its provider's display name, so the check does not depend on
            // where the provider sits in the list.
            val i = step.actions.indexOfFirst { it.title == WeatherManager.getProviderName("foreca") }
            step.getActionItemView(i).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Once the step is no longer added, the click has closed it.
            assertFalse(step.isAdded)
            assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        } finally {
            WeatherManager.setProviderId("forecast", null)
        }
    }
}

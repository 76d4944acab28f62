/*
 * Loads one location's info through the local server, selects it, finishes the host load and opens
 * the weather settings screen. The location provider row must show the location name, and the
 * forecast row must show its title. Clicking the forecast row must start the forecast weather
 * settings activity, matched by class name.
 */
package yo.host.ui.options

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.ui.view.PropertyView

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showsTheLocationsWeatherSourcesAndOpensItsForecastProviders() {
        YoModel.locationManager.start()
        val id = "gn:3530597"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        // The location is selected before the screen is built, so the screen reads this location.
        YoModel.locationManager.selectLocation(id)
        if (!Host.isLoadFinished) Host.onLoadFinished()

        val activity = Robolectric.buildActivity(WeatherSettingsActivity::class.java).setup().get()
        // Idling runs work posted during setup before the property views' text is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Mexico City", activity.findViewById<PropertyView>(R.id.location_provider_property).title.text.toString())
        val forecast = activity.findViewById<PropertyView>(R.id.forecast_provider_property)
        assertEquals("Weather forecast", forecast.title.text.toString())
        // performClick runs the view's click listener; Robolectric records the intent it starts
        // instead of launching it.
        forecast.performClick()
        val intent = checkNotNull(shadowOf(activity).nextStartedActivity)
        assertEquals("yo.weather.ui.mp.ForecastWeatherSettingsActivity", intent.component!!.className)
    }
}

/*
 * Loads location info for one id through the local server, selects that location and opens the
 * location weather settings screen. The screen title must be the name the assertion gives. Its
 * list must hold two rows, and clicking the second row must start the forecast settings activity
 * with the location id as an extra.
 */
package yo.host.ui.options

import android.os.Looper
import android.widget.ListView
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationWeatherSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showsTheLocationsWeatherSectionsAndOpensItsForecastSettings() {
        // The steps run in order: the manager is started, the location's info is loaded and
        // selected, and the host load is finished. Only then is the activity built that reads the
        // selection.
        YoModel.locationManager.start()
        val id = "gn:1835848"
        val request = LocationInfoRequest(id)
        // clientItem is set before the load task runs; every location load in these tests sets the
        // same value.
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        YoModel.locationManager.selectLocation(id)
        if (!Host.isLoadFinished) Host.onLoadFinished()

        val activity = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Seoul", activity.title.toString())
        val list = activity.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        // Position 1 is the second of the two rows; no view is passed, and the id is given as 1.
        list.performItemClick(null, 1, 1)
        // Robolectric records the intent the activity tried to start instead of launching it;
        // checkNotNull fails if none was started.
        val intent = checkNotNull(shadowOf(activity).nextStartedActivity)
        assertEquals("yo.weather.ui.mp.ForecastWeatherSettingsActivity", intent.component!!.className)
        assertEquals(id, intent.getStringExtra("extra_location_id"))
    }
}

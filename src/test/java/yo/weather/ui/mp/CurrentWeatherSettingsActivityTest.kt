/*
 * Drives the current-weather settings screen and the station map against the local server rule.
 * The tests check which provider and station rows appear, which choice is saved and which weather
 * requests go out. Each test first loads a location's info through settingsIntent. It then opens
 * the screen with open, which runs the main looper until the list shows station rows. rows reads
 * the adapter's items, and row lays the list out so that a row's view exists to be clicked.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.alerts.StationListAdapter
import app.weather.settings.HeaderItem
import app.weather.settings.ProviderItem
import app.weather.settings.StationItem
import app.weather.settings.StationListController
import app.weather.settings.StationsMapViewModel
import common.Bundle2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import state.LoadState
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.map.StationsMapActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CurrentWeatherSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theScreenListsProvidersAndNearbyStationsAndSavesAPickedProviderOnBack() {
        val activity = open(CurrentWeatherSettingsActivity::class.java, settingsIntent("gn:360630"))
        val items = rows(activity)
        // There is one provider row for each entry of CURRENT_PROVIDERS plus one more, the row
        // with the "default" id.
        assertEquals(WeatherManager.CURRENT_PROVIDERS.size + 1, items.count { it is ProviderItem })
        assertEquals(listOf("Cairo Airport", "Cairo Centre"), items.filterIsInstance<StationItem>().map { it.getName() })

        // The metar row is picked by clicking its radio button. The cache is read after the back
        // press, which saves the choice and finishes the screen.
        val metar = items.indexOfFirst { it is ProviderItem && it.getProviderId() == "metar" }
        row(activity, metar).findViewById<View>(R.id.radioButton).performClick()
        activity.onBackPressed()
        assertEquals("metar", LocationInfoCache.get("gn:360630").getProviderId("current"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aStationPickedOnTheMapBecomesTheLocationsStation() {
        val intent = settingsIntent("gn:2643123")
        val activity = open(CurrentWeatherSettingsActivity::class.java, intent)
        // The checked header row's button asks for the station map as a result. The request's
        // intent is reused to open StationsMapActivity directly, because Robolectric starts no
        // activity by itself.
        val header = rows(activity).indexOfFirst { it is HeaderItem && it.checked }
        row(activity, header).findViewById<TextView>(R.id.button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        val map = open(StationsMapActivity::class.java, request.intent)
        // Each map row is cast to StationItem, so the map list is expected to hold only station
        // rows.
        val airport = rows(map).indexOfFirst { (it as StationItem).getName() == "Manchester Airport" }
        row(map, airport).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        // The map's result intent goes back to the settings screen, which stores the picked
        // station's id in the location info.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(map).resultIntent)
        assertEquals("MANC", LocationInfoCache.get("gn:2643123").stationInfo?.id)
    }

    @Test
    fun theDefaultRowNamesTheServiceThatAnsweredForThePlace() {
        val activity = open(CurrentWeatherSettingsActivity::class.java, settingsIntent("gn:360630"))
        val default = rows(activity).indexOfFirst { it is ProviderItem && it.getProviderId() == "default" }
        // The default row's subtitle is filled once its weather loads. The loop waits up to 10
        // seconds and reads the rows again on each pass.
        val deadline = System.currentTimeMillis() + 10_000
        while ((rows(activity)[default] as ProviderItem).getWeather() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals("METAR", row(activity, default).findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun aStationRowAsksTheStationsServiceForItsWeather() {
        val activity = open(CurrentWeatherSettingsActivity::class.java, settingsIntent("gn:360630"))
        row(activity, rows(activity).indexOfFirst { it is StationItem && it.getName() == "Cairo Airport" })
        shadowOf(Looper.getMainLooper()).idle()
        // Laying out the row binds it, which starts the station's weather load. The request URLs
        // are taken from JsonDownloadTask's log lines, and each one for station CAIR must name the
        // metar provider.
        val urls = ShadowLog.getLogs().map { it.msg ?: "" }.filter { it.startsWith("JsonDownloadTask.load(), url=") && it.contains("station=CAIR") }
        assertTrue(urls.toString(), urls.isNotEmpty() && urls.all { it.contains("provider=metar&") })
    }

    @Test
    fun aPlaceWhoseInfoNamesNoProviderOpensWithTheDefaultProvider() {
        // This location's info names no provider, yet the screen lists the same provider rows and
        // the location manager resolves the provider to metar.
        val activity = open(CurrentWeatherSettingsActivity::class.java, settingsIntent("gn:5128581"))
        assertEquals(WeatherManager.CURRENT_PROVIDERS.size + 1, rows(activity).count { it is ProviderItem })
        assertEquals("metar", YoModel.locationManager.resolveProviderId("gn:5128581", "current"))
    }

    @Test
    fun aProviderChosenForAllPlacesIsAskedFor() {
        // Only the location info load matters here; the intent is discarded. The global provider
        // is reset in finally so that it does not carry over to other tests.
        settingsIntent("gn:5128581")
        WeatherManager.setProviderId("current", "foreca")
        try {
            assertEquals("foreca", YoModel.locationManager.createWeatherRequest("gn:5128581", "current", null).providerId)
        } finally {
            WeatherManager.setProviderId("current", null)
        }
    }

    @Test
    fun aProviderPickedBeforeATurnIsSavedOnBack() {
        // The activity controller is kept so the screen can be recreated, whereas open returns
        // only the activity.
        val controller = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, settingsIntent("gn:360630")).setup()
        val deadline = System.currentTimeMillis() + 10_000
        while (controller.get().findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val metar = rows(controller.get()).indexOfFirst { it is ProviderItem && it.getProviderId() == "metar" }
        row(controller.get(), metar).findViewById<View>(R.id.radioButton).performClick()

        // Recreating rebuilds the activity. The pick made before it must survive and still be
        // saved on back.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().onBackPressed()
        assertEquals("metar", LocationInfoCache.get("gn:360630").getProviderId("current"))
    }

    @Test
    fun aStationsWeatherGoesOnItsOwnRow() {
        settingsIntent("gn:360630")
        val position = LocationInfoCache.get("gn:360630").earthPosition
        // The controller is built from a bundle alone, with no activity. The bundle holds the keys
        // it reads for the location and its position.
        val controller = StationListController(Bundle2(mapOf("extraLocationId" to "gn:360630", "extraLatitudeId" to position.latitude, "extraLongitudeId" to position.longitude)))
        controller.loadStations()
        // A station listed under the old personal-station id form, as the list's load reads it.
        val json = JsonObject(mapOf("id" to JsonPrimitive("pws:CAIW"), "name" to JsonPrimitive("Cairo West"), "provider" to JsonPrimitive("metar")))
        // parseStation builds the row item, and setStation attaches the station info read from the
        // same JSON.
        val west = StationsMapViewModel.parseStation(json).also { it.setStation(StationInfo.fromJson(json)) }
        val deadline = System.currentTimeMillis() + 10_000
        while (controller.state != LoadState.SUCCESS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The extra station is added once the list has loaded, and its weather is then asked for
        // on its own.
        controller.stations.add(west)
        controller.requestWeatherIfNeeded(west)
        // The wait ends when either row gets weather. The asserts then tell whether the weather
        // landed on the added row rather than on the first one.
        while (west.getWeather() == null && controller.stations[0].getWeather() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(west.getWeather() != null)
        assertNull(controller.stations[0].getWeather())
    }

    private fun settingsIntent(id: String): Intent {
        // The location manager is started before the info load, which runs to its end through the
        // local server rule before the intent is built. The location id travels as
        // extra_location_id.
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        return Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java).putExtra("extra_location_id", id)
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // The screen's list comes once the host has loaded, which may take a few passes of the looper.
        while ((activity.findViewById<RecyclerView>(R.id.recyclerView) == null || rows(activity).none { it is StationItem }) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return activity
    }

    private fun rows(activity: Activity) = (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as StationListAdapter).getItems()

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list at 1000 by 8000 pixels binds view holders for rows
        // down its length, so a holder exists for the position. A row beyond that height gives
        // null and fails checkNotNull.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 8000)
        return checkNotNull(list.findViewHolderForAdapterPosition(position)).itemView
    }
}

/*
 * Signs in to the local radar provider as RadarRun does, then swaps the stored header for one the
 * provider refuses and holds forecast queries, so the tiles fail first. Once the timeline shows
 * the network error, the forecast is released and the test checks that the loaded weather leaves
 * the error and its retry in place.
 */
package yo.radar

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.auth.ServerCredentials
import app.host3.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radar.RadarFragment
import radar2.ForecaWebClient
import radar2.RadarAuthManager
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.radar.view.RadarTimeControlBar

/**
 * The radar over Paris, opened as RadarRun opens it but with a token the provider refuses, in a JVM
 * of its own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarTileErrorTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    /** Weather cells that load after the tiles failed leave the timeline at the tiles' error and its retry. */
    @Test
    fun weatherLoadedAfterTheTilesFailedKeepsTheNetworkError() {
        val id = "gn:2988507"
        RadarRun.idleUntil { Host.isLoadFinished }
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        DebugOptions.mapServerName = "radar"
        val baseUrl = YoModel.radar.baseUrl + "/"
        ServerCredentials.setCredentials(baseUrl, "user", "secret")
        assertTrue(RadarAuthManager(ForecaWebClient(baseUrl)).tryAuthenticate())
        // Changed after tryAuthenticate succeeded, so the sign-in passes and only the later tile
        // requests carry the refused header.
        YoModel.radar.authenticationData!!.authHeaderValue = "Bearer refused"
        // Holding the forecast queries orders the run: the tiles fail before any weather cell
        // loads.
        local.server.heldQueries.add("request=forecast")
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArguments(48.85, 2.35, id))
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val timeline = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).getTimeLineSeekBar()
        val label = timeline.getChildAt(0) as TextView
        // idleUntil returns at its 60 s deadline without failing, so the assertion below is the
        // actual check.
        RadarRun.idleUntil { label.text == "Network error. Retry" }
        assertEquals("Network error. Retry", label.text.toString())

        // Clearing the held queries lets the forecast load.
        local.server.heldQueries.clear()
        val request = YoModel.locationManager.createWeatherRequest(id, "forecast")
        RadarRun.idleUntil { WeatherManager.cache.getRecord(request, false) != null }
        // Runs what the finished load posted to the main looper before the label is read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Network error. Retry", label.text.toString())
    }
}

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
import org.robolectric.annotation.Config
import radar.RadarFragment
import radar2.ForecaWebClient
import radar2.RadarAuthManager
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.DebugOptions
import yo.radar.view.RadarTimeControlBar

/**
 * In landscape, where the radar shows no banner: the ad layer has no provider to make one with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class RadarActivityTest {
    @get:Rule
    val local = LocalServerRule()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @After
    fun forgetToken() {
        YoModel.radar.authenticationData = null
    }

    @Test
    fun theRadarShowsRomesFramesOnItsTimeline() {
        idleUntil { Host.isLoadFinished }
        assertTrue(Host.isLoadFinished)
        val id = "gn:3169070"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        DebugOptions.mapServerName = "radar"
        val baseUrl = YoModel.radar.baseUrl + "/"
        ServerCredentials.setCredentials(baseUrl, "user", "secret")
        assertTrue(RadarAuthManager(ForecaWebClient(baseUrl)).tryAuthenticate())

        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArguments(41.89, 12.48, id))
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val timeline = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).getTimeLineSeekBar()
        val label = timeline.getChildAt(0) as TextView
        idleUntil { label.text == "LIVE" }

        // The local server's country ids are no GeoNames ids, so Rome is outside the European
        // radar: the global forecast image, the live frame and 12 hours ahead.
        assertEquals(12, timeline.getSeekBarWithLabel().max)
        assertEquals(0, timeline.getSeekBarWithLabel().progress)
        assertEquals("LIVE", label.text.toString())
    }
}

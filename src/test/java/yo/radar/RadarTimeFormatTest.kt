package yo.radar

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.auth.ServerCredentials
import app.host3.Host
import app.time.CurrentTimeFormat
import app.time.TimeFormat
import org.junit.After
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
import yo.radar.view.RadarTimeControlBar

/**
 * The radar over Rome, as RadarControlDragTest opens it, in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
class RadarTimeFormatTest {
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
    fun theFrameTimesFollowTheUsers12HourFormat() {
        CurrentTimeFormat.format = TimeFormat.create("h:mm:ss")!!
        idleUntil { Host.isLoadFinished }
        val id = "gn:3169070"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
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

        // The 12 frames after the live one cover 12 hours of Rome's day: each reads 1 to 12 o'clock.
        for (i in 1..timeline.getSeekBarWithLabel().max) {
            timeline.setProgress(i)
            assertTrue(label.text.toString(), Regex("(1[0-2]|[1-9]):00( am| pm)?").matches(label.text))
        }
    }
}

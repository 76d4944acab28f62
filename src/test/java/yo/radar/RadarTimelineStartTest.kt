package yo.radar

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.auth.ServerCredentials
import app.host3.Host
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
import java.time.Duration
import java.time.Instant

/**
 * The radar over New York, whose timeline starts two hours before the live frame, in a JVM of its
 * own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarTimelineStartTest {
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
    fun aTapOnTheTimelinesStartShowsTheFirstFrameOnTheMap() {
        idleUntil { Host.isLoadFinished }
        val id = "gn:5128581"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        DebugOptions.mapServerName = "radar"
        val baseUrl = YoModel.radar.baseUrl + "/"
        ServerCredentials.setCredentials(baseUrl, "user", "secret")
        assertTrue(RadarAuthManager(ForecaWebClient(baseUrl)).tryAuthenticate())
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArguments(40.71, -74.01, id))
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val label = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).getTimeLineSeekBar().getChildAt(0) as TextView
        idleUntil { label.text == "LIVE" && local.server.radarTileTimes.isNotEmpty() }
        val live = Instant.parse(local.server.radarTileTimes.single())

        // A tap at the left end of the control area: the first frame, 8 quarter hours before live.
        val area = activity.findViewById<View>(R.id.touch_interceptor)
        val at = IntArray(2)
        area.getLocationOnScreen(at)
        val y = at[1] + 5f
        val time = SystemClock.uptimeMillis()
        area.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, y, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, y, 0))
        val first = live.minus(Duration.ofHours(2)).toString()
        val deadline = System.currentTimeMillis() + 5_000
        idleUntil { local.server.radarTileTimes.contains(first) || System.currentTimeMillis() > deadline }
        assertTrue(local.server.radarTileTimes.contains(first))
    }
}

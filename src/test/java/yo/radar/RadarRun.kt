package yo.radar

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.auth.ServerCredentials
import app.host3.Host
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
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
import yo.radar.view.TimeLineSeekBar
import java.time.Instant

/**
 * The radar over the place [id] at [lat], [lon], signed in to the local server's radar provider and
 * shown at its live frame. A test class that opens it runs in a JVM of its own (the radar's base
 * URL is kept for the process) and forgets the token after ([forgetToken]).
 */
class RadarRun(private val local: LocalServerRule, id: String, lat: Double, lon: Double) {
    val activity: RadarActivity
    val timeline: TimeLineSeekBar
    val label: TextView

    init {
        idleUntil { Host.isLoadFinished }
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        DebugOptions.mapServerName = "radar"
        val baseUrl = YoModel.radar.baseUrl + "/"
        ServerCredentials.setCredentials(baseUrl, "user", "secret")
        assertTrue(RadarAuthManager(ForecaWebClient(baseUrl)).tryAuthenticate())
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArguments(lat, lon, id))
        activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        timeline = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).getTimeLineSeekBar()
        label = timeline.getChildAt(0) as TextView
        idleUntil { label.text == "LIVE" }
    }

    /** The live frame's time, from the tiles the map asked for. */
    fun liveTime(): Instant {
        idleUntil { local.server.radarTileTimes.isNotEmpty() }
        return Instant.parse(local.server.radarTileTimes.single())
    }

    /**
     * Touches the control area above the seek bar, down at the first of [xs], through the others
     * and up at the last; true once the map asks for the tiles of the frame at [time].
     */
    fun touchControlArea(time: Instant, vararg xs: Float): Boolean {
        val area = activity.findViewById<View>(R.id.touch_interceptor)
        val at = IntArray(2)
        area.getLocationOnScreen(at)
        val y = at[1] + 5f
        val now = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xs.last(), y, 0))
        val deadline = System.currentTimeMillis() + 5_000
        idleUntil { local.server.radarTileTimes.contains(time.toString()) || System.currentTimeMillis() > deadline }
        return local.server.radarTileTimes.contains(time.toString())
    }

    companion object {
        fun idleUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        fun forgetToken() {
            YoModel.radar.authenticationData = null
        }
    }
}

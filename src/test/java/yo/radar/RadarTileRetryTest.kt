package yo.radar

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * The radar over Wellington on a phone held sideways, whose map reaches past the 180th meridian,
 * with a frame whose tiles failed, in a JVM of its own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h360dp-land")
class RadarTileRetryTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun aTapOnAFailedTileAcrossThe180thMeridianLoadsItAgain() {
        val run = RadarRun(local, "gn:2179537", -41.29, 174.78)
        val last = run.liveTime().plus(Duration.ofHours(12))
        RadarRun.idleUntil { local.server.radarTiles.size >= 8 }
        val auth = YoModel.radar.authenticationData!!
        val header = auth.authHeaderValue
        auth.authHeaderValue = "Bearer refused"
        val area = run.activity.findViewById<View>(R.id.touch_interceptor)
        assertFalse(run.touchControlArea(last, area.width - 1f))
        auth.authHeaderValue = header

        // A tap a quarter across the map, at 170.4°: a tile of column 62, west of the meridian.
        val map = run.activity.findViewById<View>(R.id.map_toch_intercept_view)
        val at = IntArray(2)
        map.getLocationOnScreen(at)
        val x = at[0] + map.width / 4f
        val y = at[1] + map.height / 2f
        val now = SystemClock.uptimeMillis()
        run.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        run.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        val deadline = System.currentTimeMillis() + 5_000
        RadarRun.idleUntil { local.server.radarTileTimes.contains(last.toString()) || System.currentTimeMillis() > deadline }
        assertTrue(local.server.radarTileTimes.contains(last.toString()))
    }
}

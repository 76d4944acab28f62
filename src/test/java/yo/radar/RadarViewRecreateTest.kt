package yo.radar

import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radar.RadarFragment
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import java.time.Duration

/**
 * The radar over Moscow, opened as RadarRun opens it, whose fragment is detached and attached
 * again once its forecast is in, in a JVM of its own (the radar's base URL is kept for the
 * process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarViewRecreateTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    /** The seek bar of the view built again follows the frames played. */
    @Test
    fun theSeekBarOfARecreatedViewFollowsPlayback() {
        val activity = RadarRun(local, "gn:524901", 55.75, 37.62).activity
        val fragments = activity.supportFragmentManager
        val fragment = fragments.fragments.single { it is RadarFragment }
        fragments.beginTransaction().detach(fragment).commitNow()
        fragments.beginTransaction().attach(fragment).commitNow()
        val timeline = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).getTimeLineSeekBar()
        RadarRun.idleUntil { timeline.getSeekBarWithLabel().max == 12 && (timeline.getChildAt(0) as TextView).text == "LIVE" }
        assertEquals("LIVE", (timeline.getChildAt(0) as TextView).text.toString())

        activity.findViewById<RadarPlayButton>(R.id.top_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(12, timeline.getSeekBarWithLabel().progress)
    }
}

package yo.radar

import android.view.View
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * The radar over Rome, as RadarActivityTest opens it, in a JVM of its own (the radar's base URL is
 * kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarControlDragTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun aDragOnTheControlAreaShowsTheChosenFrameOnTheMap() {
        val run = RadarRun(local, "gn:3169070", 41.89, 12.48)
        val live = run.liveTime()
        val area = run.activity.findViewById<View>(R.id.touch_interceptor)

        // A drag from the left of the control area, above the seek bar, to a third of its width:
        // frame 4 of 12, four hours after the live one.
        assertTrue(run.touchControlArea(live.plus(Duration.ofHours(4)), 10f, area.width / 3f))
    }
}

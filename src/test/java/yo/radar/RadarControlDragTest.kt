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
 * The radar over Moscow, which no regional radar covers, opened as RadarActivityTest opens Rome's,
 * in a JVM of its own (the radar's base URL is kept for the process).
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
        val run = RadarRun(local, "gn:524901", 55.75, 37.62)
        val live = run.liveTime()
        val area = run.activity.findViewById<View>(R.id.touch_interceptor)

        // A drag from the left of the control area, above the seek bar, to a third of its width:
        // frame 4 of 12, four hours after the live one.
        assertTrue(run.touchControlArea(live.plus(Duration.ofHours(4)), 10f, area.width / 3f))
    }
}

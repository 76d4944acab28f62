package yo.radar

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * The radar over New York, whose timeline starts two hours before the live frame, in a JVM of its
 * own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarTimelineStartTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun aTapOnTheTimelinesStartShowsTheFirstFrameOnTheMap() {
        val run = RadarRun(local, "gn:5128581", 40.71, -74.01)
        // A tap at the left end of the control area: the first frame, 8 quarter hours before live.
        assertTrue(run.touchControlArea(run.liveTime().minus(Duration.ofHours(2)), 1f))
    }
}

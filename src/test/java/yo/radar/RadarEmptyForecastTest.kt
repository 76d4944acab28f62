package yo.radar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.LocalServerRule

/**
 * The radar over Bratislava, whose forecast comes with no intervals, in a JVM of its own (the
 * radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarEmptyForecastTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun anEmptyForecastLeavesTheTimelineAtTheLiveFrame() {
        local.server.forecastIntervalCount = 0
        val run = RadarRun(local, "gn:3060972", 48.15, 17.11)
        assertEquals("LIVE", run.label.text.toString())
    }
}

package yo.radar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.options.GeneralSettings

/**
 * In portrait, for a user without the unlimited licence: the radar over the bottom banner.
 */
@RunWith(RobolectricTestRunner::class)
class RadarActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun theRadarShowsRomesFramesOverABannerThatNeverFills() {
        val run = RadarRun(local, "gn:3169070", 41.89, 12.48)
        val timeline = run.timeline

        // Rome is in the European radar: two hours back, the live frame and two hours ahead.
        assertEquals(16, timeline.getSeekBarWithLabel().max)
        assertEquals(8, timeline.getSeekBarWithLabel().progress)
        assertEquals("LIVE", run.label.text.toString())
        // The banner was built with the main network's queue, which never fills.
        assertEquals("admob", GeneralSettings.getLastBannerProviders())
        assertNull(GeneralSettings.getLastGoodBannerProviderId())
    }
}

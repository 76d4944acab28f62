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

        // The local server's country ids are no GeoNames ids, so Rome is outside the European
        // radar: the global forecast image, the live frame and 12 hours ahead.
        assertEquals(12, timeline.getSeekBarWithLabel().max)
        assertEquals(0, timeline.getSeekBarWithLabel().progress)
        assertEquals("LIVE", run.label.text.toString())
        // The banner was built with the main network's queue, which never fills.
        assertEquals("admob", GeneralSettings.getLastBannerProviders())
        assertNull(GeneralSettings.getLastGoodBannerProviderId())
    }
}

package yo.radar

import android.content.Intent
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import radar.RadarFragment
import yo.activity.MainScreenRun
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import java.time.Duration

/**
 * The radar's bottom banner, for a user without the unlimited licence. A class of its own: the
 * radar's server address is kept for the process.
 */
@RunWith(RobolectricTestRunner::class)
class RadarBannerTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * The banner that failed retries while the radar shows; once the radar is closed it asks for
     * no more ads.
     */
    @Test
    fun aClosedRadarAsksForNoMoreBanners() {
        MainScreenRun.idleUntil { Host.isLoadFinished }
        DebugOptions.mapServerName = "radar"
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArguments(41.89, 12.48, YoModel.locationManager.resolveHomeId()))
        val controller = Robolectric.buildActivity(RadarActivity::class.java, intent).setup()
        val banners = { ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("Banner failed") } }
        MainScreenRun.idleUntil { banners() > 0 }
        controller.pause().stop().destroy()
        val asked = banners()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(asked, banners())
    }
}

package yo.activity

import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import java.time.Duration

/**
 * A cold launch of a free user who finished the tutorial in an earlier session asks the splash ad
 * (the stand-in network never fills), and the banner's retries wait longer and longer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class SplashAdTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
    }

    @Test
    fun aLaterColdLaunchAsksTheSplashAdAndTheBannersRetriesGrow() {
        // The install's first session ended with the tutorial done.
        GeneralSettings.activitySessionCount = 1L
        GeneralOptions.tutorialComplete = true
        val run = MainScreenRun().also { main = it }
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.startsWith("Native ad failed to load: No fill") })

        idleUntil { run.activity.findViewById<View>(R.id.banner_stub)?.isShown == true }
        fun bannerAsks() = ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("Banner failed to load") }
        val asks = bannerAsks()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // 1, 2, 5, 10 and 20 seconds apart: five more at most, not one a second.
        assertTrue(bannerAsks() - asks <= 5)
    }
}

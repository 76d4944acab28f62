package app.tablet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.radar.RadarActivity

/**
 * On a tablet, the main screen is the tablet's: the landscape under its header and time bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "sw720dp-w1280dp-h800dp-land")
class TabletScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aTabletShowsTheLandscapeUnderTheHeaderAndTimeBar() {
        val main = MainScreenRun()
        try {
            val glView = main.fragment.win.glView
            idleUntil { main.fragment.win.isLandscapeLoaded && glView.landscapeHost.landscape.isInitialized }
            val screen = glView.screen as TabletScreenController
            val timeBar = screen.timeBarController.view
            assertTrue(screen.header.isVisible && screen.header.stage != null && screen.header.height > 0)
            assertTrue(timeBar.isVisible && timeBar.stage != null && timeBar.y >= screen.header.height)
            // The info row stays where the screen puts it, below the time bar, with the win panel
            // right of the time indicator.
            val clock = screen.timeIndicatorController.view
            assertTrue(screen.inspectorFolderController.infoView.y >= timeBar.y + timeBar.height
                    && screen.winScreenPanel.x >= clock.x + clock.width)
            assertTrue(glView.landscapeHost.landscape.isInitialized)
            // A shared screenshot leaves the hud's parts shown (the share draws in its own time
            // mode; the landscape actions panel follows it, not the panel that holds the hud).
            main.fragment.share()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            main.nextStarted()
            assertTrue(timeBar.isWorldVisible && clock.isWorldVisible
                    && screen.inspectorFolderController.infoView.isWorldVisible)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aTapOnTheTabletsRadarButtonOpensTheRadar() {
        val main = MainScreenRun()
        try {
            main.tap(main.fragment.win.glView.screen.radarButton)
            assertEquals(RadarActivity::class.java.name, main.nextStarted().component!!.className)
        } finally {
            main.finish()
        }
    }
}

package app.main

import app.guide2.LocationSearchGuide
import header.HeaderLocationButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A first start with no home: the header's search is the initial home search, and the place
 * picked there becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class InitialLocationSearchTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePlacePickedInTheHeadersFirstSearchBecomesHome() {
        val main = MainScreenRun()
        try {
            val win = main.fragment.win
            idleUntil { win.guideHost.currentGuide is LocationSearchGuide }
            val header = checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton
            main.tap(header)
            main.pickInLocationSearch("London", "London")
            idleUntil { YoModel.locationManager.getFixedHomeId() == "gn:2643743" && win.sceneModel.location.info?.name == "London" }
            assertEquals("gn:2643743", YoModel.locationManager.getFixedHomeId())
            assertEquals("London", win.sceneModel.location.info?.name)
            // the header reads the place's name, no longer the search prompt of a start with no home
            assertFalse(win.sceneModel.location.isStubLocation)
            assertFalse(win.guideHost.currentGuide is LocationSearchGuide)
        } finally {
            main.finish()
        }
    }
}

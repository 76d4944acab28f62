package yo.activity

import header.HeaderLocationButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule

/**
 * London from the search is the built-in London of summer time (1:00); the weather answer carries
 * the place's digest, and the info downloaded again gives the clock London's own zone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class PlaceClockTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aPlaceWhoseStoredZoneIsOldTakesTheServersZone() {
        val main = MainScreenRun()
        try {
            val win = main.fragment.win
            main.tap(checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton)
            main.pickInLocationSearch("London", "London")
            local.networkUp()
            idleUntil { win.sceneModel.location.info?.name == "London" && win.sceneModel.momentModel.moment.timeZone == 0f }
            assertEquals(0f, win.sceneModel.momentModel.moment.timeZone, 0f)
        } finally {
            main.finish()
        }
    }
}

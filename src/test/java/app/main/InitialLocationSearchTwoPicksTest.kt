package app.main

import org.junit.Assert.assertEquals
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
import yo.app.R

/**
 * A first start with no home: of two places picked in the header's first searches, the one picked
 * last becomes home, however late the first one's details come.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class InitialLocationSearchTwoPicksTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePlacePickedLastBecomesHomeWhenTheFirstOnesDetailsComeLate() {
        local.server.heldQueries.add("id=gn%3A1835848")
        val main = MainScreenRun()
        try {
            val locationManager = YoModel.locationManager
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Seoul", "Seoul")
            idleUntil { main.fragment.childFragmentManager.findFragmentById(R.id.location_search_container) == null }
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Lisbon", "Lisbon")
            idleUntil { locationManager.getFixedHomeId() == "gn:2267057" }
            // Seoul's details come after Lisbon has become home
            local.server.heldQueries.clear()
            val released = System.currentTimeMillis()
            idleUntil { locationManager.getFixedHomeId() != "gn:2267057" || System.currentTimeMillis() > released + 3000 }
            assertEquals("gn:2267057", locationManager.getFixedHomeId())
            assertEquals("Lisbon", main.fragment.win.sceneModel.location.info?.name)
        } finally {
            main.finish()
        }
    }
}

package app.main

import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.guide2.LocationSearchGuide
import header.HeaderLocationButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * A first start where the location was declined: the header's first search offers the current
 * location, which the user allows in the app's settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class CurrentLocationSearchTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theCurrentLocationAllowedInTheAppsSettingsBecomesHome() {
        val app = RuntimeEnvironment.getApplication()
        MainScreenRun.putTheDeviceInPrague()
        val main = MainScreenRun()
        try {
            val win = main.fragment.win
            idleUntil { win.guideHost.currentGuide is LocationSearchGuide }
            main.tap(checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton)
            val search = main.shownLocationSearch()
            // "Use current location" opens the app's settings, where the user allows the location
            val row = search.requireView().findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(1)
            row.performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, main.nextStarted().action)
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            main.controller.pause().stop().restart().start().resume()
            row.performClick()
            assertTrue(YoModel.locationManager.isGeoLocationEnabled())
            // WorkManager sees no network here: the enqueued geo-info work is run as WorkManager runs it
            var work: WorkInfo? = null
            idleUntil {
                work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                work != null
            }
            MainScreenRun.runGeoInfoWork(work!!)
            // the device's place becomes home, and the header reads it instead of the search prompt
            idleUntil { win.sceneModel.location.info?.name == "Prague" && !win.sceneModel.location.isStubLocation }
            assertEquals("gn:3067696", YoModel.locationManager.getFixedHomeId())
            assertEquals("Prague", win.sceneModel.location.info?.name)
        } finally {
            main.finish()
        }
    }
}

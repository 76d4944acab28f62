package app.main

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * Geolocation left on from a run whose location permission was taken back: the home is the fixed
 * one until the user allows the location again in the system settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LocationAllowedAgainTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theLocationAllowedAgainWhileAwayMovesTheHomeOnReturn() {
        val app = RuntimeEnvironment.getApplication()
        MainScreenRun.putTheDeviceInPrague()
        val main = MainScreenRun()
        try {
            local.fixHome("gn:2643743")
            YoModel.locationManager.setGeoLocationOn(true)
            YoModel.locationManager.apply()
            val win = main.fragment.win
            idleUntil { win.sceneModel.location.info?.name == "London" }
            // away from the app, the user allows the location in the system settings, then comes back
            main.controller.pause().stop()
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            main.controller.restart().start().resume()
            // WorkManager sees no network here: the enqueued geo-info work is run as WorkManager runs it
            var work: WorkInfo? = null
            val deadline = System.currentTimeMillis() + 10_000
            idleUntil {
                work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                work != null || System.currentTimeMillis() > deadline
            }
            assertNotNull("the device's position is asked for", work)
            MainScreenRun.runGeoInfoWork(work!!)
            idleUntil { win.sceneModel.location.info?.name == "Prague" }
            assertEquals("gn:3067696", YoModel.locationManager.resolveHomeId())
            assertEquals("Prague", win.sceneModel.location.info?.name)
        } finally {
            main.finish()
        }
    }
}

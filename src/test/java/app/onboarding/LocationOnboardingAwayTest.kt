/*
 * Puts the device in Prague, clears the fixed home, starts the app and grants location, then takes
 * the activity through pause, save and stop. The enqueued geo-info work is then run by hand while
 * the activity is stopped. Only after a fixed home exists is the activity restarted; the dock must
 * then hold the main fragment and the home must resolve to the expected id.
 */
package app.onboarding

import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * The first start, where the user lets the app have the location and leaves it (Home) while it
 * looks for the place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LocationOnboardingAwayTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePlaceFoundWhileAwayShowsOnReturn() {
        val app = RuntimeEnvironment.getApplication()
        MainScreenRun.putTheDeviceInPrague()
        YoModel.locationManager.setFixedHomeId(null)
        val controller = MainScreenRun.startAndAllowLocation()
        val activity = controller.get()
        // Saving state between pause and stop is the order Android uses when the user presses
        // Home, so the place is looked up while the screen is in the background.
        controller.pause().saveInstanceState(Bundle()).stop()
        var work: WorkInfo? = null
        idleUntil {
            // The geo-info download is unique work by that name; only an enqueued instance is
            // taken, and it is run by hand with runGeoInfoWork.
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
            work != null
        }
        MainScreenRun.runGeoInfoWork(work!!)
        // Waiting for the fixed home before the restart ensures the place is found while the app
        // is away, not after it returns.
        idleUntil { YoModel.locationManager.getFixedHomeId() != null }
        controller.restart().start().resume()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        assertEquals("gn:3067696", YoModel.locationManager.resolveHomeId())
        controller.pause().stop().destroy()
    }
}

package app.onboarding

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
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
 * The first start on a device with location but no fix yet, where the user lets the app have it,
 * answers No to the place from the address and picks a home in the header's first search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class HomePickedAfterTheGrantTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePickedHomeStaysWhenTheDeviceFindsItsPlaceLater() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        YoModel.locationManager.setFixedHomeId(null)
        val controller = MainScreenRun.startAndAllowLocation()
        // no fix: "Is this your location?" answered No
        val main = MainScreenRun(controller)
        try {
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Paris", "Paris")
            idleUntil { main.fragment.win.sceneModel.location.info?.name == "Paris" }
            shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 50.09
                longitude = 14.42
                accuracy = 50f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // WorkManager sees no network here: a geo-info work asked for is run as WorkManager runs it
            var work: WorkInfo? = null
            val deadline = System.currentTimeMillis() + 5_000
            idleUntil {
                work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                work != null || System.currentTimeMillis() > deadline
            }
            work?.let { MainScreenRun.runGeoInfoWork(it) }
            val ran = System.currentTimeMillis()
            idleUntil { main.fragment.win.sceneModel.location.info?.name != "Paris" || System.currentTimeMillis() > ran + 3_000 }
            assertEquals("gn:2988507", YoModel.locationManager.resolveHomeId())
            assertEquals("Paris", main.fragment.win.sceneModel.location.info?.name)
        } finally {
            main.finish()
        }
    }
}

/*
 * Starts MainActivity from a launcher intent with no fixed home and the device put in Prague. It
 * taps the explanation's right button to request location and answers the request with only fine
 * location granted. The geo-info work this enqueues is run by hand, after which the dock must hold
 * the main fragment and the home must resolve to the expected id.
 */
package app.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.activity.MainScreenRun

/**
 * The first start on a device with location, where the user lets the app have it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LocationOnboardingGrantTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theGrantedLocationFindsTheHome() {
        val app = RuntimeEnvironment.getApplication()
        MainScreenRun.putTheDeviceInPrague()
        YoModel.locationManager.setFixedHomeId(null)
        // setup() takes the activity through create, start and resume before the test looks at its
        // fragments.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        // The view is awaited as well, because the button is looked up inside it.
        idleUntil { activity.currentFragment is ExplanationFragment && activity.currentFragment?.view != null }
        activity.currentFragment!!.requireView().findViewById<Button>(R.id.right_button).performClick()
        // the precise location alone, as Android 8 to 11 grant it
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The activity's last permission request supplies the code and names to answer; the result
        // is delivered by calling onRequestPermissionsResult directly, since no system dialog
        // answers here.
        val request = shadowOf(activity).lastRequestedPermission
        // One result per requested name: granted for ACCESS_FINE_LOCATION and denied for any
        // other, so [fine, coarse] gives [GRANTED, DENIED].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) {
            if (request.requestedPermissions[it] == android.Manifest.permission.ACCESS_FINE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        })
        // WorkManager sees no network here: the enqueued geo-info work is run as WorkManager runs it
        var work: WorkInfo? = null
        idleUntil {
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
            work != null
        }
        // work!! holds, because the loop above exits only once an enqueued work has been found.
        MainScreenRun.runGeoInfoWork(work!!)
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        assertEquals("gn:3067696", YoModel.locationManager.resolveHomeId())
        controller.pause().stop().destroy()
    }
}

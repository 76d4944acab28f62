/*
 * Runs two launcher starts of MainActivity against the local server rule. The first clears the
 * fixed home, denies location if the explanation shows, and answers the confirmation with its
 * right button. The home then fixed must equal the IP location's id, with the main fragment in the
 * dock. The second fixes a home through the rule and expects the main fragment right after setup.
 */
package app.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * The first start from the launcher: the location onboarding asks for the place, and a start with a
 * fixed home goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LocationOnboardingTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * ACTION_MAIN with the launcher category, as a home-screen start sends it; both tests use this
     * intent.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun aFirstStartAsksForTheLocationAndYesFixesTheHome() {
        YoModel.locationManager.setFixedHomeId(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        // Only a fragment with a view is awaited; which fragment it is depends on whether the
        // place from the address arrived first.
        idleUntil { activity.currentFragment?.view != null }
        // its explanation, or its question already when the place from the address came first
        assertTrue(activity.currentFragment is ExplanationFragment || activity.currentFragment is ConfirmationFragment)
        if (activity.currentFragment is ExplanationFragment) {
            activity.currentFragment!!.requireView().findViewById<Button>(R.id.right_button).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            // Every requested permission is denied, so the question that follows is about the
            // place from the address.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        idleUntil { activity.currentFragment is ConfirmationFragment && activity.currentFragment?.view != null }
        // The confirmation's right button is the Yes answer.
        activity.currentFragment!!.requireView().findViewById<Button>(R.id.right_button).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        assertNotNull(YoModel.locationManager.getFixedHomeId())
        // The not-null check above keeps a null == null match from passing here.
        assertEquals(YoModel.locationManager.ipLocationInfo?.locationId, YoModel.locationManager.getFixedHomeId())
        controller.pause().stop().destroy()
    }

    @Test
    fun aStartWithAFixedHomeSkipsTheOnboarding() {
        local.fixHome("gn:2643743")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // There is no waiting: with a fixed home, the main fragment is already current once setup
        // returns.
        assertTrue(controller.get().currentFragment is MainFragment)
        controller.pause().stop().destroy()
    }
}

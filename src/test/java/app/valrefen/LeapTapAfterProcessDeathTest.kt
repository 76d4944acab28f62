package app.valrefen

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import app.host3.Host
import app.main.MainActivityIntents
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule

/**
 * A tap on the temperature-leap warning after the app's process was killed, its task still in the
 * recents: Android makes the main screen again from its saved state and hands it the tap as a new
 * intent while the model still loads; the main screen opens on the tap's place and day.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LeapTapAfterProcessDeathTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapOpensItsPlaceAndDayWhileTheModelStillLoads() {
        assertFalse(Host.isLoadFinished)
        val tomorrow = TimeUtils.formatDate(System.currentTimeMillis() + 86_400_000L)
        // the tap's intent as ValreFenNotificationController writes it
        val tap = MainActivityIntents.createMainIntent(Host.context).addCategory("temperature_leap_notification")
            .putExtra("locationId", "gn:2988507").putExtra("date", tomorrow).putExtra("time", "15:00")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher)
            .create(Bundle()).start().postCreate(Bundle()).newIntent(tap).resume().visible()
        val activity = controller.get()
        try {
            idleUntil {
                MainScreenRun.declineOnboarding(activity)
                shadowOf(activity).lastRequestedPermission?.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
                activity.findViewById<View>(R.id.wait_screen)?.isShown == false
            }
            val scene = (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment).hostController.sceneModel
            idleUntil { scene.location.mainResolvedId == "gn:2988507" && !scene.momentModel.moment.isLive() }
            assertEquals("gn:2988507", scene.location.mainResolvedId)
            assertEquals(TimeUtils.parseDate(tomorrow), scene.momentModel.moment.localDay)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}

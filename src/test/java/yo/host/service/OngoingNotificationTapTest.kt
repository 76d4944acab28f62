/*
 * switchOn from OngoingNotificationTest fixes the home and turns the ongoing notification on. The
 * test then selects another place and applies it. It takes the intent saved in the notification's
 * content PendingIntent and starts the main screen with that intent, as a tap would.
 */
package yo.host.service

import android.app.NotificationManager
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
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * A tap on the ongoing notification opens the main screen on the home it shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class OngoingNotificationTapTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapShowsTheHomeAfterAnotherPlaceWasViewed() {
        OngoingNotificationTest.switchOn(local)
        // the user looked at Paris last
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2988507").also { it.clientItem = "test" }))
        // Without apply the selection would not take effect, and the notification's intent would
        // not be tested against a different last-viewed place.
        YoModel.locationManager.selectLocation("gn:2988507", false)
        YoModel.locationManager.apply()
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The shadow PendingIntent's savedIntent is the intent a tap on the notification would
        // launch.
        val tap = shadowOf(shadowOf(manager).getNotification(NotificationsController.NOTIFICATION_ID).contentIntent).savedIntent

        val main = MainScreenRun(tap)
        try {
            val location = main.fragment.win.sceneModel.location
            // The location info arrives asynchronously, so the test waits for it before reading
            // the name of the home that switchOn fixed.
            idleUntil { location.info != null }
            assertEquals("London", location.info?.name)
        } finally {
            main.finish()
        }
    }
}

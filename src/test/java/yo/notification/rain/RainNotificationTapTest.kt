package yo.notification.rain

import android.app.NotificationManager
import app.host3.Host
import app.main.MainActivityIntents
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A tap on the "Rain today" warning while the main screen shows another place opens the home's
 * weather, as the temperature-leap warning's tap does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RainNotificationTapTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapShowsTheHome() {
        val home = RainWarningCancelTest.postRainWarning(local)
        val tap = shadowOf(shadowOf(Host.context.getSystemService(NotificationManager::class.java)).getNotification(32).contentIntent).savedIntent
        val other = listOf("gn:2988507", "gn:2643743").first { it != home }
        val main = MainScreenRun(MainActivityIntents.createWeatherIntent(Host.context, other, null, null))
        try {
            val location = main.fragment.hostController.sceneModel.location
            idleUntil { location.mainResolvedId == other }
            main.controller.newIntent(tap)
            // the selection is stored once the home's landscape has loaded (a built-in home has its own)
            idleUntil { location.mainResolvedId == home && YoModel.locationManager.getSelectedId() == "#home" }
            assertEquals("#home", YoModel.locationManager.getSelectedId())
            assertEquals(home, location.mainResolvedId)
        } finally {
            main.finish()
        }
    }
}

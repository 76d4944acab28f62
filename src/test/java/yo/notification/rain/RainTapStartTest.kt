package yo.notification.rain

import android.app.NotificationManager
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * A tap on the "Rain today" warning that starts the app is counted as one opening from it (a class
 * of its own: the day's rain check is done once).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RainTapStartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapThatStartsTheAppIsCountedOnce() {
        RainWarningCancelTest.postRainWarning(local)
        val tap = shadowOf(shadowOf(Host.context.getSystemService(NotificationManager::class.java)).getNotification(32).contentIntent).savedIntent
        MainScreenRun(tap).finish()
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").count { it.msg == "morning_rain_notification_app_opened" })
    }
}

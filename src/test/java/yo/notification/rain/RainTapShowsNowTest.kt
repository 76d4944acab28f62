/*
 * Opens the main screen at tomorrow's 15:00 at home, delivers the rain warning's tap to it as a
 * new intent and checks that the moment turns live.
 */
package yo.notification.rain

import android.app.NotificationManager
import app.host3.Host
import app.main.MainActivityIntents
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache

/**
 * A tap on the "Rain today" warning while the main screen shows another day shows the home now.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RainTapShowsNowTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapLeavesTomorrowForNow() {
        val home = RainWarningCancelTest.postRainWarning(local)
        val tap = shadowOf(shadowOf(Host.context.getSystemService(NotificationManager::class.java)).getNotification(32).contentIntent).savedIntent
        // The home's local time plus 86,400,000 ms (24 h), so the date is always the home's next
        // day.
        val tomorrow = TimeUtils.formatDate(LocationInfoCache.get(home)!!.time + 86_400_000L)
        val main = MainScreenRun(MainActivityIntents.createWeatherIntent(Host.context, "#home", tomorrow, "15:00"))
        try {
            val moment = main.fragment.hostController.sceneModel.momentModel.moment
            // Waiting for a non-live moment first proves the screen showed tomorrow, so the later
            // live state comes from the tap.
            idleUntil { !moment.isLive() }
            main.controller.newIntent(tap)
            idleUntil { moment.isLive() }
            assertTrue("shows " + TimeUtils.formatDate(moment.localTime) + " " + TimeUtils.formatTime(moment.localTime), moment.isLive())
        } finally {
            // In finally, so a failed wait or assertion still closes the screen.
            main.finish()
        }
    }
}

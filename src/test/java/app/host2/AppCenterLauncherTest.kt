/*
 * Starts the full main screen through MainScreenRun in each test and finishes it in a finally
 * block, so a failed assertion still ends the run. One test compares App Center's application and
 * service list with the started activity. The other reads the messages Robolectric captured under
 * the "Analytics" log tag.
 */
package app.host2

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * App Center starts with the main screen, with its analytics, crash and update modules; the main
 * screen reports the user's settings to the analytics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class AppCenterLauncherTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun appCenterStartsWithTheApp() {
        val main = MainScreenRun()
        try {
            assertSame(main.activity.application, AppCenter.application)
            // assertEquals on a list checks order as well as content: Analytics, then Crashes,
            // then Distribute.
            assertEquals(listOf(Analytics::class.java, Crashes::class.java, Distribute::class.java), AppCenter.services)
        } finally {
            main.finish()
        }
    }

    @Test
    fun theMainScreenReportsTheSettings() {
        val main = MainScreenRun()
        try {
            // Takes the event name as the first word of each message: "sound_on true" would give
            // "sound_on", and a message with no space is kept whole.
            val events = ShadowLog.getLogsForTag("Analytics").map { it.msg.substringBefore(' ') }
            assertTrue(events.containsAll(listOf("geo_location", "sound_on", "alarm_clock_enabled")))
        } finally {
            main.finish()
        }
    }
}

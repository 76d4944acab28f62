/*
 * Checks that Logger writes nothing while its static enabled flag is off. Once the flag is on, it
 * formats messages with printf-style arguments. Output is read back through Robolectric's
 * ShadowLog by tag.
 */
package app.log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoggerTest {
    /**
     * enabled is global state, so it is reset after each test and the next test starts silent.
     */
    @After
    fun disable() {
        Logger.enabled = false
    }

    @Test
    fun writesNothingUntilEnabledThenFormats() {
        Logger.log("WidgetHost", "onReceive: id=%d", 7)
        Logger.error("file save error")
        // Nothing has reached the WidgetHost tag while the flag is off.
        assertTrue(ShadowLog.getLogsForTag("WidgetHost").isEmpty())

        Logger.enabled = true
        Logger.log("WidgetHost", "onReceive: id=%d", 7)

        // single() also proves the earlier disabled call left no entry: "%d" with 7 gives
        // "onReceive: id=7".
        assertEquals("onReceive: id=7", ShadowLog.getLogsForTag("WidgetHost").single().msg)
    }
}

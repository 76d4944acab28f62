/*
 * Checks that state reported through CrashReporter and DebugFlags reaches the CrashlyticsService
 * installed in CrashlyticsFacade. An in-memory recording service takes the place of a real one.
 * The main looper is drained before the assertions, since the test expects the reports to arrive
 * only after queued work has run.
 */
package app.services

import android.os.Looper
import core.DebugFlags
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import support.CrashlyticsService

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashlyticsFacadeTest {
    /**
     * Keeps what the facade forwards: exceptions in arrival order, and each key's value as text,
     * so a typed setter is checked against a string (setInt("height", 7) stores "7"). Logs and
     * report sending are dropped.
     */
    private class RecordingService : CrashlyticsService {
        val exceptions = ArrayList<Throwable>()
        val keys = HashMap<String, String?>()

        override fun log(s: String) {}
        override fun recordException(e: Throwable) { exceptions.add(e) }
        override fun setBoolean(key: String, value: Boolean) { keys[key] = value.toString() }
        override fun setFloat(key: String, value: Float) { keys[key] = value.toString() }
        override fun setInt(key: String, value: Int) { keys[key] = value.toString() }
        override fun setLong(key: String, value: Long) { keys[key] = value.toString() }
        override fun setString(key: String, value: String?) { keys[key] = value }
        override fun sendUnsentReports() {}
    }

    @Test
    fun reportedStateReachesTheCrashServiceWithItsKeys() {
        val service = RecordingService()
        CrashlyticsFacade.setCrashlytics(service)

        CrashReporter.setInt("height", 7)
        DebugFlags.report("WidgetController NOT found", "widgetId=3")
        // Runs the main looper's pending tasks, since the assertions below expect the forwarding
        // to have happened by then.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("7", service.keys["height"])
        assertEquals(1, service.exceptions.size)
        // The two strings given to report arrive joined by ", " as the message of the one recorded
        // exception.
        assertEquals("WidgetController NOT found, widgetId=3", service.exceptions[0].message)
    }
}

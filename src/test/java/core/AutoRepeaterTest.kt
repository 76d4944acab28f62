/*
 * Checks AutoRepeater's timing on the main looper. A retry scheduled while disabled never runs.
 * The first enabled retry fires after exactly 5 s and sets counter to 1, and the next fires after
 * exactly 10 s. Disabling after scheduling drops the pending retry. The 4,999 ms waits followed by
 * 1 ms pin each delay to the millisecond.
 */
package core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutoRepeaterTest {
    @Test
    fun retriesOnlyWhileEnabledAndWaitsLongerEachTime() {
        var calls = 0
        val repeater = AutoRepeater { calls++ }
        val looper = shadowOf(Looper.getMainLooper())

        repeater.scheduleRetry()
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(0, calls)

        repeater.setEnabled(true)
        repeater.scheduleRetry()
        looper.idleFor(Duration.ofMillis(4_999))
        assertEquals(0, calls)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, calls)
        assertEquals(1, repeater.counter)

        repeater.scheduleRetry()
        looper.idleFor(Duration.ofMillis(9_999))
        assertEquals(1, calls)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(2, calls)

        repeater.scheduleRetry()
        repeater.setEnabled(false)
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(2, calls)
    }
}

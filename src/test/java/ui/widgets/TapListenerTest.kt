/*
 * Checks that a TapListener with enabled set to false calls no handler when its DisplayContainer
 * receives a tap.
 */
package ui.widgets

import android.os.SystemClock
import android.view.MotionEvent
import input.TouchMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer

@RunWith(RobolectricTestRunner::class)
class TapListenerTest {
    @Test
    fun disabledListenerCallsNoHandlerOnTap() {
        val dob = DisplayContainer()
        var taps = 0
        val listener = TapListener()
        listener.attach(dob) { taps++ }
        // The listener is switched off after attaching, so the check covers disabling a listener
        // that is already attached.
        listener.enabled = false

        // A down and an up at the same point, 50 ms apart, make up the tap.
        val t = SystemClock.uptimeMillis()
        dob.motion(TouchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0), t))
        dob.motion(TouchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0), t + 50))

        assertEquals(0, taps)
    }
}

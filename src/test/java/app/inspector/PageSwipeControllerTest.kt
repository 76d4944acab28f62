/*
 * Sends synthetic touches to a bare Container's onMotion signal and checks where
 * PageSwipeController comes to rest after each release. The controller has two pages 300 wide, so
 * page 1 rests at scroll -300.
 */
package app.inspector

import android.app.Application
import android.view.MotionEvent
import core.AppHolder
import input.TouchMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageSwipeControllerTest {
    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    private val view = Container()

    private fun drag(from: Float, to: Float) {
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            // Each drag is a down at from, a move to to and an up at to, all at y 10 and time 0.
            view.onMotion.dispatch(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, x, 10f, 0), 0L))
        }
    }

    @Test
    fun releaseSnapsToTheNearestPageWithinTheRow() {
        val swipe = PageSwipeController(view)
        swipe.setPageWidth(300f)
        swipe.setPageCount(2)

        // 250 to 90 is a leftward drag of 160, more than half a page, so it lands on page 1.
        drag(250f, 90f)
        assertEquals(1, swipe.getCurrentPage())
        assertEquals(-300f, swipe.getScrollX())

        // A drag of 250 would go past page 1, but only two pages exist, so it stays at page 1.
        drag(250f, 0f)
        assertEquals(1, swipe.getCurrentPage())
        assertEquals(-300f, swipe.getScrollX())

        // From page 1, a rightward drag of 100 leaves scroll at -200, nearer -300 than 0, so page
        // 1 is kept.
        drag(0f, 100f)
        assertEquals(1, swipe.getCurrentPage())
        assertEquals(-300f, swipe.getScrollX())
    }
}

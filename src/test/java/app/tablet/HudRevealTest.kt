/*
 * Starts the main screen through MainScreenRun with the GL surface and the ES3 calls shadowed,
 * then hides the HUD with a synthetic upward swipe on the surface. A tap on the time indicator is
 * then expected to expand the HUD again and set the stored UiOptions.hud visibility back on.
 * LocalServerRule answers the app's server requests during the run.
 */
package app.tablet

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import app.ui.skin.TimeIndicator
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.options.UiOptions
import java.time.Duration

/**
 * The HUD a swipe up hid comes back at a tap on the time indicator, and stays shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class HudRevealTest {
    /**
     * JUnit rule that serves the app's network requests locally for the length of each test.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aTapOnTheTimeIndicatorShowsTheHudASwipeUpHid() {
        val run = MainScreenRun()
        // Two seconds of main-looper time let the screen finish starting before the swipe begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The first child of main_content is the view that receives the raw touches.
        val surface = run.activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        // Sends 21 events 30 ms apart: DOWN at i=0, MOVE for i=1..19 and UP at i=20. y falls from
        // 1300 to 700 (1300 - 20*30), a 600 px upward swipe at a fixed x of 540. The looper
        // advances 30 ms after each event so that event times and the clock agree.
        for (i in 0..20) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 20) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 30, action, 540f, 1300f - i * 30, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        }
        val screen = run.fragment.win.glView.screen
        // Waits for the option to turn off instead of asserting at once, so hiding that completes
        // later in the looper is still caught.
        MainScreenRun.idleUntil { !UiOptions.hud.isVisible }
        run.tap(screen.timeIndicatorController.view)
        MainScreenRun.idleUntil { UiOptions.hud.isVisible }
        assertTrue(screen.hud.isExpanded())
        assertTrue(UiOptions.hud.isVisible)
    }
}

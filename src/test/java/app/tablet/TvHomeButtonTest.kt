/*
 * Starts MainActivity from a launcher intent under the television qualifier, waits for the TV
 * screen, selects a location on the GL thread and then drives the GL HUD through touch and key
 * events dispatched to the MainSurfaceView. The shared controller field lets the @After hook tear
 * down whichever activity the test started. The private helpers find the surface view in the
 * Android view tree and objects in the GL display tree, and idle advances the main looper in 100
 * ms steps with short real sleeps between them.
 */
package app.tablet

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import app.ui.button.PressButton
import guidance.DaydreamFragment
import guidance.SettingsFragment
import landscape2.LandscapeStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import surface.MainSurfaceView
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.tv.TvFragment
import yo.tv.TvFragmentController
import java.time.Duration

/**
 * The TV screen's buttons: "Set as Home" asks before the shown location becomes home; settings
 * opens the TV settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class TvHomeButtonTest {
    @get:Rule
    val local = LocalServerRule()

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        // Null when a test failed before startTvScreen built the activity, in which case there is
        // nothing to tear down.
        controller?.pause()?.stop()?.destroy()
        idle(100)
    }

    @Test
    fun setAsHomeAsksAndMakesTheLocationHome() {
        val activity = startTvScreen()
        tap(activity) { it is HomeButton }
        idle(500)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(500)
        assertEquals("gn:524901", YoModel.locationManager.getFixedHomeId())
    }

    /** Once the shown location is made home, the TV screen no longer offers "Set as Home" for it. */
    @Test
    fun setAsHomeIsNoLongerOfferedOnceTheLocationIsHome() {
        val activity = startTvScreen("gn:2988507")
        tap(activity) { it is HomeButton }
        idle(500)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
        val surface = findView(activity.window.decorView) as MainSurfaceView
        assertEquals("gn:2988507", YoModel.locationManager.getFixedHomeId())
        // After the location is made home, the button is still in the display tree but no longer
        // visible; the !! fails the test if it has been removed.
        assertFalse(find(surface.renderer.stage) { it is HomeButton }!!.isVisible)
    }

    /**
     * The remote's Right on the time bar (reached with Down, then Up) moves the time on, and the
     * screen follows: the LIVE button to go back shows.
     */
    @Test
    fun theRemotesRightOnTheTimeBarMovesTheTimeAndShowsLive() {
        val activity = startTvScreen()
        val surface = findView(activity.window.decorView) as MainSurfaceView
        val moment = (find(surface.renderer.stage) { it is LandscapeHud } as LandscapeHud).view.locationHolder.momentModel.moment
        // Each key is sent as a press and a release, with 500 ms of looper time after it so the
        // focus and the time can settle before the next key.
        for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)) {
            surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            idle(500)
        }
        assertFalse(moment.isLive())
        assertTrue(find(surface.renderer.stage) { it.name == "yo-live-button" }!!.isWorldVisible)
    }

    /**
     * The TV screen's settings button opens the TV settings, whose "Daydream" step tells how to
     * turn on the screensaver.
     */
    @Test
    fun settingsButtonOpensTheTvSettings() {
        val activity = startTvScreen()
        val settingsIcon = LandscapeStage.getInstance().uiAtlas.getTexture("tv-settings").frame
        // Matches the settings button by identity of its skin's texture frame with the atlas's
        // tv-settings frame, rather than by its type alone.
        tap(activity) { it is PressButton && it.getNewSkin()?.texture?.frame === settingsIcon }
        idle(500)
        val settings = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager) as SettingsFragment
        settings.getActionItemView(settings.actions.indexOfFirst { it.title == "Daydream" }).performClick()
        idle(500)
        val daydream = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager) as DaydreamFragment
        assertEquals("Daydream", daydream.guidanceStylist.titleView.text)
        assertTrue(daydream.requireView().findViewById<TextView>(R.id.help).text.startsWith("To use YoWindow as the Daydream"))
    }

    /** Starts the app on a television and shows [locationId] (Moscow unless told) on the TV screen. */
    private fun startTvScreen(locationId: String = "gn:524901"): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        this.controller = controller
        val activity = controller.get()
        var steps = 0
        // Waits up to 600 rounds of 100 ms, 60 s of looper time, for the wait screen to be hidden;
        // a missing wait-screen view gives null, which is not false, so the loop keeps waiting
        // then too.
        while (steps < 600 && activity.findViewById<View>(R.id.wait_screen)?.isShown != false) {
            idle(100)
            steps++
        }
        local.run(LocationInfoLoadTask(LocationInfoRequest(locationId).also { it.clientItem = "test" }))
        // single() requires exactly one top-level fragment, the TV controller; the TvFragment
        // inside it owns the window whose location is switched.
        val tvRoot = activity.supportFragmentManager.fragments.single() as TvFragmentController
        val win = (tvRoot.childFragmentManager.findFragmentById(R.id.tv_content) as TvFragment).getWindow2()
        // The location is selected on the GL thread through its controller, and the three seconds
        // of idling after it let the screen show the new location.
        win.glThreadController.post { win.atomicSelectLocation(locationId, false) }
        idle(3000)
        return activity
    }

    /** Touches the first visible button of the TV screen that [p] picks. */
    private fun tap(activity: MainActivity, p: (DisplayObject) -> Boolean) {
        val surface = findView(activity.window.decorView) as MainSurfaceView
        // Polls for up to 30 s of wall-clock time for a visible match; if none appears, the cast
        // below fails on null.
        val deadline = System.currentTimeMillis() + 30_000
        while (find(surface.renderer.stage) { p(it) && it.isWorldVisible } == null && System.currentTimeMillis() < deadline) idle(100)
        val button = find(surface.renderer.stage) { p(it) && it.isWorldVisible } as PressButton
        // The button's own bounds are mapped to global coordinates so the touch lands at the
        // centre of where it is drawn: a 40 by 20 button at global (100, 50) is touched at (120,
        // 60).
        val r = button.rectLocalToGlobal(Rect2(0f, 0f, button.width, button.height))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val e = MotionEvent.obtain(now, now, action, r.x + r.width / 2, r.y + r.height / 2, 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            idle(100)
        }
    }

    /**
     * Rounds up to whole 100 ms steps: idle(500) runs five steps and idle(250) three, each moving
     * the main looper's clock 100 ms and then sleeping 3 ms of real time so other threads get to
     * run.
     */
    private fun idle(ms: Long) {
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(3)
            t += 100
        }
    }

    private fun findView(v: View): View? {
        if (v is MainSurfaceView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun find(d: DisplayObject, p: (DisplayObject) -> Boolean): DisplayObject? {
        if (p(d)) return d
        // Walks a copy of the child list, so children added or removed during the walk do not
        // disturb the iteration.
        if (d is DisplayContainer) for (c in ArrayList(d.children)) find(c, p)?.let { return it }
        return null
    }
}

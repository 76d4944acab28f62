/*
 * Drives the TV activity under Robolectric on a landscape television configuration, with the GL
 * surface and GLES replaced by the shadows named in the config. Each test builds TvActivity with
 * setup(), reaches the window through the single TvFragmentController and its TvFragment, and
 * waits with idleUntil for the landscape to load before acting. Input goes in as touch or key
 * events dispatched on the GL surface view. Each event is followed by a fixed stretch of
 * main-looper time, so focus moves and animations settle before the next one. Every test tears the
 * activity down in finally, so a failed assertion still pauses, stops and destroys it before the
 * next test.
 */
package yo.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.lifecycle.ViewModelProvider
import app.jalvetix.LandscapeViewModelFactory
import app.landscape.ui.LandscapeOrganizerViewModel
import app.landscape.ui.LandscapeViewItem
import app.tablet.AppTabletScreenController
import guidance.AboutFragment
import guidance.GuidanceBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.Rect2
import yo.tv.landscapes.TvLandscapeOrganizerActivity
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import java.time.Duration

/**
 * On a television, the TV launcher's entry opens the TV screen, which shows the landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class TvActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTvLauncherEntryShowsTheLandscape() {
        // The leanback launcher category is the one TV home screens use to list apps.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        // single() fails if the manifest declares no activity or more than one for the leanback
        // launcher, so the lookup also checks that the entry is unique.
        val entry = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launcher, 0).single()
        assertEquals(TvActivity::class.java.name, entry.activityInfo.name)
        // setup() takes the activity through create, start, resume and visible, here with the same
        // intent a TV home screen sends.
        val controller = Robolectric.buildActivity(TvActivity::class.java, launcher).setup()
        try {
            // single() holds only while the activity's manager has exactly one fragment; the TV
            // fragment itself sits in the root's child manager under tv_content.
            val root = controller.get().supportFragmentManager.fragments.single() as TvFragmentController
            val tv = root.childFragmentManager.findFragmentById(R.id.tv_content) as TvFragment
            val win = tv.getWindow2()
            // Loading the landscape takes many main-looper tasks, so the test waits until the
            // window reports it loaded and the landscape initialized.
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // On the TV the tablet screen controller is in use; later tests cast the screen to it
            // to reach its landscape button and time bar.
            assertTrue(win.glView2.screen is AppTabletScreenController)
            assertTrue(win.glView.landscapeHost.landscape.isInitialized)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /**
     * The TV plays the landscape's sounds at a fifth of the volume setting from its start.
     */
    @Test
    fun theTvStartsItsSoundsAtAFifthOfTheVolume() {
        // Started with a plain MAIN intent rather than the launcher one; the remaining tests start
        // the same way.
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // The float comparison allows 1e-6 of error; with SoundOptions.volume at 0.5, for
            // example, the sound manager must hold 0.1.
            assertEquals(SoundOptions.volume * 0.2f, win.soundManager.volume, 1e-6f)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun aSearchSuggestionDeliveredToTheRunningTvScreenShowsItsPlace() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            // Waiting for a location info makes sure the name checked next belongs to a place
            // already shown, not to an empty info.
            idleUntil { win.isLandscapeLoaded && win.sceneModel.location.info != null }
            // The start place must differ from Ponta Delgada, or the wait below would pass without
            // the suggestion doing anything.
            assertNotEquals("Ponta Delgada", win.sceneModel.location.info?.name)
            // The suggestion is the intent data itself: a JSON object with the geoname id, the
            // name and the display value.
            val suggestion = "{\"geoname_id\":\"3372783\",\"name\":\"Ponta Delgada\",\"value\":\"Ponta Delgada, Azores, Portugal\"}"
            // newIntent hands the VIEW intent to the running activity through onNewIntent instead
            // of starting a second one.
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(suggestion)))
            idleUntil { win.sceneModel.location.info?.name == "Ponta Delgada" }
            assertEquals("Ponta Delgada", win.sceneModel.location.info?.name)
            // The activity's intent is replaced by the delivered one, so its data string is the
            // suggestion verbatim.
            assertEquals(suggestion, controller.get().intent.dataString)
            // the raw geonames id is selected once, so the wait screen's fade runs to its end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // No Crashlytics log entry of the run may carry a throwable whose message starts with
            // "unexpected condition"; mapNotNull drops entries without a throwable.
            assertEquals(listOf<String>(), ShadowLog.getLogsForTag("Crashlytics").mapNotNull { it.throwable?.message }.filter { it.startsWith("unexpected condition") })
            // The location id is the geoname id with the gn: prefix, so 3372783 becomes
            // gn:3372783.
            assertEquals("gn:3372783", win.sceneModel.location.id)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theTvSettingsStepsCloseBackToTheTvScreen() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val fragments = controller.get().supportFragmentManager
            val root = fragments.fragments.single() as TvFragmentController
            val win = root.tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded }
            // The root's view is kept so the test can show afterwards that closing the steps did
            // not rebuild the TV screen.
            val screen = root.requireView()
            // The TV screen's settings button
            win.nativeUi.openSettings()
            // Settings open as a leanback guided step, looked up as the current one in the
            // activity's fragment manager.
            idleUntil { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) != null }
            (GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) as GuidanceBase).finishStep()
            // After finishStep, no guided step may remain current.
            idleUntil { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) == null }
            // assertSame compares identity: the root must still hold the very same view object,
            // not just an equal one.
            assertSame(screen, root.view)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theTvAboutStepShowsTheVersion() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val fragments = controller.get().supportFragmentManager
            val win = (fragments.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded }
            win.nativeUi.openSettings()
            idleUntil { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) != null }
            val settings = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments)!!
            // The About action is found by its title, so the lookup depends on the English string;
            // its row is clicked as a remote's OK would.
            settings.getActionItemView(settings.actions.indexOfFirst { it.title == "About" }).performClick()
            idleUntil { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) is AboutFragment }
            val about = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments)!!
            // The About step's guidance description must read the version name, expected here as
            // 1.0.
            assertEquals("Version: 1.0", about.guidanceStylist.descriptionView.text.toString())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theLandscapeButtonOpensTheTvLandscapeOrganizer() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // The button lives in the GL scene, so its bounds are taken in its local coordinates
            // and converted to global ones on the surface.
            val button = (win.glView2.screen as AppTabletScreenController).landscapeButton
            // A Rect2 from the origin to the button's width and height covers the whole button.
            val r = button.rectLocalToGlobal(Rect2(0f, 0f, button.width, button.height))
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                // Each event lands on the button's centre, so a button at x 100 and 80 wide is
                // touched at x 140; both down time and event time are the current uptime, with
                // meta state 0.
                win.glView2.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, r.x + r.width / 2, r.y + r.height / 2, 0))
                // 300 ms of looper time between events lets the scene handle each before the next
                // arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            }
            // A further second gives the press time to start the organizer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // nextStartedActivity is the last start not yet consumed; the null-safe calls make a
            // missing start fail the equality instead of throwing.
            assertEquals(TvLandscapeOrganizerActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity?.component?.className)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theRemotesOkOnTheFocusedLandscapeButtonBringsBackThePlacesLandscape() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // The place's own landscape id is noted before another landscape replaces it on
            // screen.
            val own = win.glView.landscapeHost.landscape.requiredInfo.id
            // another landscape shown, the place keeps its own
            win.glThreadController.post { win.openLandscape("com.yowindow.ocean", false) }
            // landscapeInfoOrNull is read because the info may still be absent while the new
            // landscape loads.
            idleUntil { win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == "com.yowindow.ocean" }
            // down from the time bar to the landscape button, then OK
            for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) {
                // Each key goes in as DOWN then UP, so focus moves once per key.
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    win.glView2.surfaceView.dispatchKeyEvent(KeyEvent(action, code))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                }
            }
            // The wait ends once the landscape shown is the place's own again.
            idleUntil { win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == own }
            assertEquals(own, win.glView.landscapeHost.landscape.requiredInfo.id)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theRemotesRightOnTheFocusedTimeBarStepsTheTimeForward() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // The moment is kept and its local time read before the keys, so the step can be
            // measured afterwards.
            val moment = win.sceneModel.momentModel.moment
            val before = moment.getLocalTimeMs()
            // down to the landscape button, up back to the time bar, then right
            for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    win.glView2.surfaceView.dispatchKeyEvent(KeyEvent(action, code))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                }
            }
            // One Right step must move the time by 30 minutes: a difference of 1 800 000 ms
            // divided by 60 000 gives 30, and integer division drops any seconds left over.
            assertEquals(30L, (moment.getLocalTimeMs() - before) / 60_000L)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /**
     * Up from the time bar focuses the forecast's days; Down there hands the focus back to the
     * time bar below them.
     */
    @Test
    fun theRemotesDownOnTheForecastDaysFocusesTheTimeBar() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // down to the landscape button, up to the time bar, up to the days, then down
            for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    win.glView2.surfaceView.dispatchKeyEvent(KeyEvent(action, code))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                }
            }
            // Focus on the time bar's view after the last Down shows that Down from the days
            // handed it back to the bar.
            assertTrue((win.glView2.screen as AppTabletScreenController).timeBarController.view.isFocused())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theRemotesRightMovesTheFocusToTheNextTvButton() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val fragments = controller.get().supportFragmentManager
            val win = (fragments.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            // down to the landscape button, right past reload to settings, then OK
            val codes = listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
            for (code in codes) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    win.glView2.surfaceView.dispatchKeyEvent(KeyEvent(action, code))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                }
            }
            // A guided step appears only if OK pressed the settings button, so it proves two
            // Rights moved focus past reload to settings.
            idleUntil { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) != null }
            assertTrue(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) != null)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /**
     * The remote opens the navigation (OK, then Left) and its Landscapes; Random chosen in the
     * organizer shows the day's random landscape in place of the one shown.
     */
    @Test
    fun randomChosenInTheTvOrganizerShowsTheDaysRandomLandscape() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val activity = controller.get()
            val win = (activity.supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            win.glThreadController.post { win.openLandscape("com.yowindow.ocean", false) }
            idleUntil { win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == "com.yowindow.ocean" }
            // Each pair is a target view and a key; the null entry sends the last OK to the
            // window's decor view, which passes it to whatever view holds focus in the window
            // rather than to the GL surface.
            for ((view, code) in listOf(win.glView2.surfaceView to KeyEvent.KEYCODE_DPAD_CENTER, win.glView2.surfaceView to KeyEvent.KEYCODE_DPAD_LEFT, null to KeyEvent.KEYCODE_DPAD_CENTER)) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    (view ?: activity.window.decorView).dispatchKeyEvent(KeyEvent(action, code))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                }
            }
            // The organizer was started for a result; Robolectric does not run it, so its intent
            // is read to build it here.
            val started = shadowOf(activity).nextStartedActivityForResult
            // Built from the started intent, the organizer runs with the extras the TV screen gave
            // it.
            val organizer = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, started.intent).setup().get()
            idleUntil { organizer.supportFragmentManager.findFragmentById(R.id.fragment_container) != null }
            // The day's random id is read from the random controller before choosing, so the
            // expected landscape is known.
            val random = YoModel.landscapeManager.randomController.getCurrentId()
            // Choosing the random item, carrying that id, through the organizer's view model
            // stands for the user's pick.
            ViewModelProvider(organizer, LandscapeViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java).onCalreNoSelected(LandscapeViewItem("random", random))
            // The organizer's result code and intent are handed back to the TV activity by hand,
            // as the platform would on its finish.
            shadowOf(activity).receiveResult(started.intent, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
            idleUntil { win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == random }
            assertEquals(random, win.glView.landscapeHost.landscape.requiredInfo.id)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}

/*
 * Launches are counted through GeneralSettings.activitySessionCount. The closing tests move the
 * clock with TimeUtils.setCurrentTime three minutes ahead, past the two-minute limit. They first
 * open the weather of the place held in lisbon and wait until the scene shows it, so that the
 * later "#home" checks show a switch back. tearDown puts the clock back to 0, the value the other
 * tests also restore.
 */
package yo.activity

import android.content.res.Configuration
import app.main.MainActivityIntents
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.app.R
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * Launches of the main screen are counted from the first, a turn of the screen is none; a launch more than two minutes after
 * the main screen was closed, or that it went to the background, opens at home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class SessionTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
        TimeUtils.setCurrentTime(0L)
    }

    @Test
    fun launchesAreCountedFromTheFirst() {
        // The first run is finished before the second starts, so each counts as a launch of its
        // own: 1, then 2.
        MainScreenRun().also { assertEquals(1L, GeneralSettings.activitySessionCount) }.finish()
        main = MainScreenRun()
        assertEquals(2L, GeneralSettings.activitySessionCount)
    }

    @Test
    fun aTurnOfTheScreenIsNotALaunch() {
        val run = MainScreenRun().also { main = it }
        // The configuration change recreates the activity. The test waits until the new
        // MainFragment in R.id.dock is ready before reading the count, which must still be 1.
        run.controller.configurationChange(Configuration(run.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        idleUntil { (run.controller.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment?)?.isAppReady() == true }
        assertEquals(1L, GeneralSettings.activitySessionCount)
    }

    @Test
    fun aLaunchTwoMinutesAfterTheCloseOpensHome() {
        val first = MainScreenRun()
        val lisbon = "gn:2267057"
        first.controller.newIntent(MainActivityIntents.createWeatherIntent(first.activity, lisbon, null, null))
        idleUntil { first.fragment.win.sceneModel.location.id == lisbon }
        first.finish()
        // Three minutes, more than the two-minute limit.
        TimeUtils.setCurrentTime(TimeUtils.now() + 3 * TimeUtils.MINUTE_MS)
        val run = MainScreenRun().also { main = it }
        assertEquals("#home", run.fragment.win.sceneModel.location.id)
        assertEquals("#home", YoModel.locationManager.getSelectedId())
    }

    @Test
    fun comingBackTwoMinutesAfterGoingToBackgroundShowsHome() {
        val run = MainScreenRun().also { main = it }
        val lisbon = "gn:2267057"
        run.controller.newIntent(MainActivityIntents.createWeatherIntent(run.activity, lisbon, null, null))
        idleUntil { run.fragment.win.sceneModel.location.id == lisbon }
        // Pausing and stopping puts the activity in the background without finishing it; start and
        // resume bring it back past the limit.
        run.controller.pause().stop()
        TimeUtils.setCurrentTime(TimeUtils.now() + 3 * TimeUtils.MINUTE_MS)
        run.controller.start().resume()
        idleUntil { run.fragment.win.sceneModel.location.id == "#home" }
        assertEquals("#home", YoModel.locationManager.getSelectedId())
        assertEquals("#home", run.fragment.win.sceneModel.location.id)
    }
}

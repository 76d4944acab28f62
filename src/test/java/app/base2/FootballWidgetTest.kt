package app.base2

import android.os.Looper
import app.football.Ball
import app.football.FootballScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import java.time.Duration
import java.time.Instant

/**
 * The HUD's football badge on a day of its play span, 21 November to 18 December 2022.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class FootballWidgetTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0L)
    }

    /**
     * The main screen on a day the badge shows, its game started with a tap on the badge.
     */
    private fun startGame(): MainScreenRun {
        TimeUtils.setCurrentTime(Instant.parse("2022-12-01T15:00:00Z").toEpochMilli())
        val run = MainScreenRun()
        val win = run.fragment.win
        run.tap(win.glView.screen.eventBox.children.filterIsInstance<FootballWidget>().single())
        MainScreenRun.idleUntil { win.gameController.game != null }
        return run
    }

    @Test
    fun theBallTappedIsRememberedAfterARestart() {
        val run = startGame()
        run.finish()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GameOptions.Football.isSeen)
    }

    /**
     * The game started from the badge stands still while the app is in the background: the ball
     * Home left is where it is found on return.
     */
    @Test
    fun theGameStandsStillInTheBackground() {
        val run = startGame()
        val game = checkNotNull(run.fragment.win.gameController.game)
        val ball = FootballScreen::class.java.getDeclaredField("ball").also { it.isAccessible = true }
        run.controller.pause().stop()
        val atHome = (ball.get(game) as Ball).getSprite().y
        // The game moves by the wall clock: let real time pass.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        assertEquals(atHome, (ball.get(game) as Ball?)?.getSprite()?.y)
        run.controller.destroy()
    }
}

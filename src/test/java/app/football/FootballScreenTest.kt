/*
 * Robolectric tests for FootballScreen, run on a renderer with a LandscapeStage and stub window
 * and native UI objects. The stubs return values only from isActiveWindow and isSoundEnabled; the
 * two game-mode calls append to modes, and any other member throws if reached. The init blocks and
 * property initializers run in declaration order. As a result, AppHolder and fresh Options are set
 * before the renderer exists, and the skin, atlas, sound manager and screen are wired only after
 * view exists. Each test starts a game through startAndKick, waits for a score of 1, then feeds
 * misses or catches. It checks the game-mode calls, the high score in GameOptions (also after
 * reloading the stored options), a restart, the "High Score" notices and the gasp sound.
 * GameOptions.Football.highScore is shared between tests, so the tests that use it reset it to 0
 * at the end.
 */
package app.football

import android.app.Application
import android.os.Looper
import app.sound.AndroidSoundManager
import app.tablet.LandscapeHud
import app.ui.button.BaseController
import app.ui.button.PressButton
import app.ui.button.SkinManager
import app.ui.scheme.LandscapeGlView
import appwindow.NativeUi
import core.AppHolder
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import window.AppWindow
import window.PreloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import java.io.StringReader
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FootballScreenTest {
    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The options as the app's host makes them: a game over saves the high score in them.
        YoModel.options = Options()
    }

    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    /**
     * The cast holds because the factory above always creates a LandscapeStage.
     */
    private val stage = renderer.stage as LandscapeStage
    /**
     * Records "enter" and "exit" in the order the game calls them on the native UI.
     */
    private val modes = ArrayList<String>()

    private val window = object : AppWindow("test") {
        override fun createPreloadTask() = TODO()
        override fun doAfterPreload() = TODO()
        override fun doAction() = TODO()
        override fun createBannerController() = TODO()
        override fun createGuideHost() = TODO()
        override fun handleNativeUiAction(action: NativeUi.Action) = TODO()
        override fun createNativePopupAdController() = TODO()
        override fun createContentController() = TODO()
        override fun doGlAfterPreload() = TODO()
        override fun doRefresh() = TODO()
        override fun isActiveWindow() = true
        override fun doPause() = TODO()
        override fun doResume() = TODO()
        override fun doStartContent() = TODO()
        override fun doStopContent() = TODO()
        override fun afterLandscapeOrganizer() = TODO()
        override fun isGameRunning() = TODO()
    }

    private val ui = object : NativeUi() {
        override val isSoundEnabled = false
        override fun createDialog() = TODO()
        override fun createLandscapeDialog(title: String, message: String?, type: Int) = TODO()
        override fun createInfoDialog() = TODO()
        override fun createPromoDialog() = TODO()
        override fun showSaleDialog() = TODO()
        override fun showRateDialog() = TODO()
        override fun showReportWeather() = TODO()
        override fun sendEmail(email: String, subject: String, text: String) = TODO()
        override fun openLandscapeOrganizer(landscapeId: String?, props: Map<String, Any?>?, callback: (LandscapeOrganizerResult) -> Unit) = TODO()
        override fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String?) -> Unit) = TODO()
        override fun openLandscape(landscapeId: String, props: Map<String, Any?>, callback: (() -> Unit)?) = TODO()
        override fun openSettings() = TODO()
        override fun showMenu() = TODO()
        override fun toggleRadar() = TODO()
        override fun reload(landscapeId: String, callback: () -> Unit) = TODO()
        override fun refresh() = TODO()
        override fun flush() = TODO()
        override fun openCurrentSettings() = TODO()
        override fun openAlertReport(locationId: String, report: WeatherAlertReport) = TODO()
        override fun openLandscapes() = TODO()
        override fun enterGameMode() { modes.add("enter") }
        override fun exitGameMode() { modes.add("exit") }
        override fun share(title: String, text: String) = TODO()
    }

    /**
     * Hands the test's own renderer to the view, so stage and renderer match what the game draws
     * on.
     */
    private val view = object : LandscapeGlView(window, "test") {
        override fun onPreload(preloadTask: PreloadTask) {}
        override fun onDispose() {}
        override fun createRenderer() = this@FootballScreenTest.renderer
    }

    init {
        val font = FontStyle("sans-serif", 12)
        // The root control is a skin manager with an empty buildSkin and one font for the medium
        // and large styles.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also {
            it.mediumFontStyle = font
            it.largeFontStyle = font
            // The handler is registered under "RsButton" and casts each control to PressButton to
            // set its font; a control of any other type would throw here.
            it.register(object : SkinManager.SkinHandler() {
                override fun apply(control: BaseController) {
                    (control as PressButton).fontStyle = font
                }
            }, "RsButton")
        }
        // A 64 by 16 texture, registered with the texture manager before the atlas refers to it.
        val texture = MpTexture("ui", renderer.textureManager, 64, 16, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        // The regions fit side by side in the 64-pixel width: the ball takes x 0 to 16, the shoe
        // 16 to 48 and the reserved square 48 to 56.
        val regions = """<SubTexture name="reserved" x="48" y="0" width="8" height="8"/>""" +
            """<SubTexture name="soccer-ball" x="0" y="0" width="16" height="16"/>""" +
            """<SubTexture name="soccer-shoe" x="16" y="0" width="32" height="16"/>"""
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        // Fonts take their glyphs from the same UI atlas.
        renderer.fontManager.setTexture(stage.uiAtlas)
        window.glView = view
        window.nativeUi = ui
        window.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        // A HUD screen whose createChildren adds nothing, so the game is the only content the
        // tests put on the stage.
        view.screen = object : LandscapeHud(view) {
            override fun createChildren() {}
        }
    }

    /**
     * Starts a game and waits for the first ball to land on the resting foot and score.
     */
    private fun startAndKick(game: FootballScreen): TextField {
        // The game is sized and added to the stage before start, so the start has a size and stage
        // to work with.
        game.setSize(400f, 600f)
        stage.addChild(game)
        game.start()
        // The score field is found under the "bottomLeft" panel, searched for recursively from the
        // game.
        val panel = game.getChildByNameOrNullRecursive("bottomLeft") as DisplayContainer
        val score = panel.getChildByName("score") as TextField
        // The game moves by the wall clock: let real time pass between the timer's ticks.
        var steps = 0
        // The loop runs at most 200 times, because postfix steps++ compares 0 through 199. Each
        // pass advances the main looper 16 ms and also sleeps 16 ms, so the wait is at most about
        // 3.2 seconds.
        while (score.text == "0" && steps++ < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        // The loop also stops on timeout, so this check fails if no ball was kicked in that time.
        assertEquals("1", score.text)
        return score
    }

    @Test
    fun ballFallingOnTheRestingFootIsKickedUpAndScores() {
        val game = FootballScreen(view)
        startAndKick(game)
        // Idling after stop runs the work that stop posted, so the exit shows up in modes after
        // the enter from start.
        game.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("enter", "exit"), modes)
        stage.removeChild(game)
    }

    @Test
    fun thirdMissEndsTheGameAndKeepsTheHighScore() {
        GameOptions.Football.highScore = 0L
        val game = FootballScreen(view)
        val score = startAndKick(game)
        // Three misses in a row end the game; each Ball wraps an empty Sprite2 only to have
        // something to pass.
        repeat(3) { game.onBallMissed(Ball(game, Sprite2(null))) }
        shadowOf(Looper.getMainLooper()).idle()
        // The game over stores the final score shown on screen as the high score, since it beats
        // the reset 0.
        assertEquals(score.text.toLong(), GameOptions.Football.highScore)
        assertFalse(GameOptions.Football.isPrizeGranted)
        game.stop()
        stage.removeChild(game)
        GameOptions.Football.highScore = 0L
    }

    @Test
    fun theHighScoreIsKeptOverARestart() {
        GameOptions.Football.highScore = 0L
        val game = FootballScreen(view)
        val score = startAndKick(game)
        repeat(3) { game.onBallMissed(Ball(game, Sprite2(null))) }
        shadowOf(Looper.getMainLooper()).idle()
        game.stop()
        stage.removeChild(game)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertEquals(score.text.toLong(), GameOptions.Football.highScore)
        GameOptions.Football.highScore = 0L
    }

    /**
     * Start after a game over begins a new game at 0 points, and its score line says so.
     */
    @Test
    fun startAfterTheGameOverShowsTheNewGameAtZero() {
        val game = FootballScreen(view)
        val score = startAndKick(game)
        repeat(3) { game.onBallMissed(Ball(game, Sprite2(null))) }
        shadowOf(Looper.getMainLooper()).idle()
        // Exit, then Start and Share as the game over adds them
        game.children.filterIsInstance<PressButton>()[1].clicked.dispatch(null)
        // The same score field now reads 0, so the restart reuses the existing field rather than
        // adding a new one.
        assertEquals("0", score.text)
        game.stop()
        stage.removeChild(game)
        GameOptions.Football.highScore = 0L
    }

    /**
     * A game started again after a game over announces its own new high score too.
     */
    @Test
    fun startAfterTheGameOverAnnouncesTheNewGamesHighScore() {
        // A stored 1 means the first kick only ties it; a second point is needed to beat it.
        GameOptions.Football.highScore = 1L
        val game = FootballScreen(view)
        startAndKick(game)
        // 2 beats the stored 1, and the game ends at 2
        game.onBallCaught()
        repeat(3) { game.onBallMissed(Ball(game, Sprite2(null))) }
        shadowOf(Looper.getMainLooper()).idle()
        game.children.filterIsInstance<PressButton>()[1].clicked.dispatch(null)
        // 3 beats the 2 of the game before
        repeat(3) { game.onBallCaught() }
        // Each game that beats its high score adds its own "High Score" text, so two games give
        // two.
        assertEquals(2, game.children.count { it is TextField && it.text == "High Score" })
        game.stop()
        stage.removeChild(game)
        GameOptions.Football.highScore = 0L
    }

    /**
     * A missed ball makes the player gasp with one of two sounds, which load from the app's sounds.
     */
    @Test
    fun aMissedBallPlaysAGaspFromTheSounds() {
        val game = FootballScreen(view)
        startAndKick(game)
        game.onBallMissed(Ball(game, Sprite2(null)))
        shadowOf(Looper.getMainLooper()).idle()
        // The pool is read from the same AndroidSoundManager the test installed on the window.
        val pool = (window.soundManager as AndroidSoundManager).pool
        // single throws unless exactly one of the two gasps has a handle, so each miss plays one
        // gasp and never both.
        val gasp = listOf("core/man_gasp-01", "core/man_gasp-02").map { pool.requireSound(it) }.single { it.isHandleCreated() }
        // The load task has no error, so the sound file was found among the app's sounds.
        assertNull(gasp.task().error)
        // The gasp sounds from the middle, on both channels alike.
        assertEquals(0f, gasp.pan)
        game.stop()
        stage.removeChild(game)
    }
}

/*
 * Checks how StationLandscape drives its sounds. openStation wires a LandscapeContext with a fresh
 * AndroidSoundManager and initializes the station from a minimal manifest and local path. The
 * first two tests follow the pool's suspension through setPlay and dispose. The third loads a real
 * location, moves the moment's local time between noon and 7 o'clock, and checks that the birds
 * sound is allowed only at the morning hour.
 */
package landscape.wheel

import android.app.Application
import android.os.Looper
import app.sound.AndroidSoundManager
import core.AppHolder
import core.Platform
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationLandscapeTest {
    /** A station landscape whose sounds come from the returned sound manager. */
    private fun openStation(): Pair<StationLandscape, AndroidSoundManager> {
        // Attaches the application before the renderer and sound manager are built.
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // Each call builds its own renderer and context, so no sound state carries over between
        // tests.
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val sounds = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        context.soundManager = sounds
        // Runs work that the sound manager posted to the main looper before the landscape starts
        // using it.
        shadowOf(Looper.getMainLooper()).idle()
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Station", "views": [{"id": "main"}]}"""))
        val station = StationLandscape()
        // The station is given a local path, which the sound paths are looked up under.
        station.initialize(context, LandscapeInfo("station").also { it.manifest = manifest; it.localPath = "landscape/station" })
        return station to sounds
    }

    @Test
    fun stationLoopPlaysAndPausesWithTheLandscape() {
        val (station, sounds) = openStation()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        val loop = sounds.getSound("station/station_loop.ogg")
        // The loop is allowed as soon as the station is initialized, even before play starts.
        assertTrue(loop.isPlayingAllowedFlag())
        idle()
        // Although the loop is allowed, the pool stays suspended until setPlay(true).
        assertTrue(sounds.pool.isSuspended())
        station.setPlay(true)
        idle()
        assertFalse(sounds.pool.isSuspended())
        station.setPlay(false)
        idle()
        assertTrue(sounds.pool.isSuspended())
        station.dispose()
        // Dispose withdraws the loop's permission.
        assertFalse(loop.isPlayingAllowedFlag())
    }

    @Test
    fun theNextLandscapeIsHeardAfterAStationLeftWhilePaused() {
        val (station, sounds) = openStation()
        // The station plays and then pauses before dispose, which is the order the test's existing
        // comment describes.
        station.setPlay(true)
        // The organizer opens over the main screen and picks another landscape.
        station.setPlay(false)
        station.dispose()
        shadowOf(Looper.getMainLooper()).idle()
        // After a station is disposed while paused, the pool must be running again so the next
        // landscape's sounds play.
        assertFalse(sounds.pool.isSuspended())
    }

    /**
     * JUnit applies a rule field to every test in the class, not only to the test below it.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theStationsBirdsFollowTheTimeBarToTheMorning() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.locationManager.start()
        // Loads this location's info through the local server rule before the location selects it.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2950159").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:2950159")
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        val sounds = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        context.soundManager = sounds
        // Sets the moment's local time to the given hour as UTC epoch milliseconds, applies it,
        // schedules the deferred apply, and idles so listeners see the new time.
        val moveTo = { hour: Int ->
            context.moment.localTime = LocalDateTime.of(2026, 6, 21, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000
            context.moment.apply()
            Platform.mainThreadController().deferrer.scheduleApply()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The station is initialized at noon, so its first frame sees midday.
        moveTo(12)
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Station", "views": [{"id": "main"}]}"""))
        val station = StationLandscape()
        station.initialize(context, LandscapeInfo("station").also { it.manifest = manifest; it.localPath = "landscape/station" })
        renderer.renderFrame(1000)
        // At noon the birds sound is not allowed.
        assertFalse(sounds.getSound("birds.ogg").isPlayingAllowedFlag())

        moveTo(7)
        renderer.renderFrame(2000)
        // After the time moves to 7 o'clock and a frame is rendered, the birds are allowed.
        assertTrue(sounds.getSound("birds.ogg").isPlayingAllowedFlag())
        station.dispose()
    }
}

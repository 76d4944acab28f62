/*
 * Drives a landscape context for one location through set local times and checks whether the
 * station's sound controller allows the crickets sound to play. openMadrid must run first. It
 * attaches the application, loads the location's info through the local server rule, and builds
 * the moment model, renderer, landscape context and sound manager that the tests share through the
 * lateinit fields. at then moves the model's clock and flushes the deferred work, so the context
 * and the controller see the new time before any assertion reads a sound's flag.
 */
package yo.lib.sound.station

import android.app.Application
import app.sound.AndroidSoundManager
import app.wind.DynamicWindModel
import core.AppHolder
import core.Platform
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import java.time.LocalDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationSoundControllerTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var model: MomentModel
    private lateinit var context: LandscapeContext
    private lateinit var sounds: AndroidSoundManager

    /** The station's context in Madrid, its sounds from [sounds]. */
    private fun openMadrid() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.locationManager.start()
        // The info load runs through the rule before select, so the location's info is already
        // loaded when it is selected.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3117735").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3117735")
        model = MomentModel(location, "test")
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        context = LandscapeContext(renderer, model, 1f)
        sounds = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        // The controller takes its sounds from the context, while the test keeps its own reference
        // so it can query the same sounds by file name.
        context.soundManager = sounds
    }

    /**
     * The date is always the 21st, in June unless month is given; at(1, 1), for example, sets
     * 01:00 on 21 January 2026. It is built as UTC epoch milliseconds and stored as the model's
     * local time.
     */
    private fun at(hour: Int, month: Int = 6) {
        model.moment.localTime = LocalDateTime.of(2026, month, 21, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        model.moment.apply()
        // The scheduled apply runs only once the main looper is idled, and context.update comes
        // last so it works on the applied moment.
        Platform.mainThreadController().deferrer.scheduleApply()
        ShadowLooper.idleMainLooper()
        context.update()
    }

    /** When the time moves from noon into the night the station's crickets start. */
    @Test
    fun cricketsStartWhenTheTimeMovesIntoTheNight() {
        openMadrid()
        at(12)
        // The controller starts at noon, so the later move to 01:00 tests a change of state rather
        // than the starting state.
        StationSoundController(context, DynamicWindModel()).start()
        assertFalse(sounds.getSound("crickets.ogg").isPlayingAllowedFlag())
        at(1)
        // This guards that the new time reached the model, so a failing crickets check points at
        // the controller.
        assertTrue(model.isNight())
        assertTrue(sounds.getSound("crickets.ogg").isPlayingAllowedFlag())
    }

    /** On a winter night the station's crickets are silent. */
    @Test
    fun noCricketsOnAWinterNight() {
        openMadrid()
        at(1, 1)
        StationSoundController(context, DynamicWindModel()).start()
        assertTrue(model.isNight())
        // This confirms that the silence comes from the season, with the night already
        // established.
        assertEquals("winter", model.day.getSeasonId())
        assertFalse(sounds.getSound("crickets.ogg").isPlayingAllowedFlag())
    }
}

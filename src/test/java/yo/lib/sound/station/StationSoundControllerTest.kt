package yo.lib.sound.station

import android.app.Application
import app.sound.AndroidSoundManager
import app.wind.DynamicWindModel
import core.AppHolder
import core.Platform
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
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

    /** When the time moves from noon into the night the station's crickets start. */
    @Test
    fun cricketsStartWhenTheTimeMovesIntoTheNight() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3117735").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3117735")
        val model = MomentModel(location, "test")
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, model, 1f)
        val sounds = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        context.soundManager = sounds
        fun at(hour: Int) {
            model.moment.localTime = LocalDateTime.of(2026, 6, 21, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000
            model.moment.apply()
            Platform.mainThreadController().deferrer.scheduleApply()
            ShadowLooper.idleMainLooper()
            context.update()
        }
        at(12)
        StationSoundController(context, DynamicWindModel()).start()
        assertFalse(sounds.getSound("crickets.ogg").isPlayingAllowedFlag())
        at(1)
        assertTrue(model.isNight())
        assertTrue(sounds.getSound("crickets.ogg").isPlayingAllowedFlag())
    }
}

/*
 * Drives a ChimeController for hour 15 and counts how often the single-strike sound plays,
 * expecting three, so 15 is struck as 3. AssetSoundPool is shadowed, which lets the test report
 * the strike as loaded and read its playback list. After the load is reported, the renderer ticker
 * advances in 100 ms steps, and the looper is idled after each step so queued playbacks run.
 */
package clock

import android.app.Application
import android.os.Looper
import app.sound.AndroidSoundManager
import app.sound.AssetSoundPool
import clock.chime.ChimeController
import core.AppHolder
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The landscape clock strikes the hour as many times as the hour's number.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [AssetSoundPool::class])
class ChimeControllerTest {
    @Test
    fun threeOClockStrikesThreeTimes() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val chime = ChimeController(AndroidSoundManager(app, "sound"), context)
        chime.setEnabled(true)
        chime.playHourChime(15)
        shadowOf(Looper.getMainLooper()).idle()
        // The asset's first four bytes, read as an ISO-8859-1 string, are the key used both to
        // report the load and to look up playbacks.
        val strike = app.assets.open("sound/core/chimes_1_hour.mp3").use { String(it.readNBytes(4), Charsets.ISO_8859_1) }
        // If no pool exists here, !! fails the test.
        val pool = AssetSoundPool.last!!
        pool.notifyPathLoaded(strike, true)
        // the strikes follow each other every 3 s of frames
        for (t in 1L..10_000L step 100) {
            renderer.ticker.tick(t)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, pool.getPathPlaybacks(strike).size)
        // Idling after dispose lets the cleanup queued on the main looper run before the next
        // test.
        chime.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

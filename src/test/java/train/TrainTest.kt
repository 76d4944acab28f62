/*
 * Checks that tapping a Train sets it moving, and that it then runs past the right edge of a
 * 1000-wide view and fires onExit exactly once. The setup attaches the app and builds a
 * LandscapeStage renderer and a landscape context with a sound manager. It then initializes a
 * StationLandscape from a manifest with one view, and the station's model is the view the train
 * runs in. At the end the station is disposed and the main looper idled, so posted work runs
 * before the next test.
 */
package train

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import app.sound.AndroidSoundManager
import core.AppHolder
import input.TouchMotionEvent
import landscape.wheel.StationLandscape
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrainTest {
    @Test
    fun tappedTrainSetsOffAndLeavesTheView() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Station", "views": [{"id": "main"}]}"""))
        val station = StationLandscape()
        station.initialize(context, LandscapeInfo("station").also { it.manifest = manifest; it.localPath = "landscape/station" })
        val view = station.model
        view.setWidth(1000)
        val train = Train(view, "passenger")
        // The check below expects x beyond 1100, which is the 1000 width plus this length of 100.
        train.setLocomotive(Locomotive(train, view, DisplayContainer()).also { it.length = 100f })
        // This speed must carry the train past 1100 within the 300 ticks of 100 allowed below.
        train.cruiseSpeed = 0.1f * train.landscapeVectorScale
        var exits = 0
        train.onExit.add { _: Any? -> exits++ }
        // An ACTION_UP event at the origin with time 0 is the tap.
        train.tap(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0), 0L))
        assertFalse(train.isStopped())
        var ticks = 0
        // The loop stops at the first exit or after 300 ticks. A train that never leaves therefore
        // fails the exit assertions instead of looping forever.
        while (exits == 0 && ticks++ < 300) train.tick(100)
        assertTrue(train.x > 1100f)
        assertEquals(1, exits)
        station.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/*
 * Checks that TractorActor drives a Spine tractor into a village landscape from the left along the
 * road. The setup loads location info for gn:5368361 from the local server and selects it. It then
 * builds a HouseLandscape from a small manifest with a Projector, puts the tractor actor in a
 * container on the stage and runs the script on it. After 101 frames 100 ms apart, the tractor
 * must be in walk mode, facing right, and more than 200 past its first position.
 */
package village.cart

import android.app.Application
import android.os.Looper
import app.landscape2.HouseLandscape
import app.landscape2.WalkingActor
import app.sound.AndroidSoundManager
import landscape.actor.SpineLandscapeActor
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import math.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import p6.Projector
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineObject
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
class TractorActorTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun tractorDrivesInFromTheLeftAlongTheRoad() {
        // The location manager is started before the location's info is loaded and selected.
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:5368361")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5368361")
        // Idling lets work posted by the selection run before the landscape context is built on
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Village", "views": [{"id": "main"}], "actions": ["swim"]}"""))
        val village = HouseLandscape()
        village.initialize(context, LandscapeInfo("village").also {
            it.manifest = manifest
            it.localPath = "landscape/village"
        })
        village.model.projector = Projector()
        // The Spine object is given "tractor.json" with the bytes of an empty JSON object as its
        // data.
        val tractor = SpineLandscapeActor(village.model, SpineObject(renderer, "tractor", listOf("tractor.json"), null, listOf("{}".toByteArray())))
        tractor.name = "tractor"
        val container = DisplayContainer()
        container.addChild(tractor)
        renderer.stage.addChild(container)
        val script = TractorActor(tractor, 0)
        tractor.runScript(script)
        // The first frame at time 1000 fixes the starting worldX. The 100 frames after it step 100
        // ms each, ending at 11 000.
        var time = 1000L
        renderer.renderFrame(time)
        val x = tractor.worldX
        repeat(100) {
            time += 100
            renderer.renderFrame(time)
        }
        assertEquals(WalkingActor.MODE_WALK, script.mode)
        assertEquals(MathUtils.RIGHT, tractor.direction)
        assertTrue(tractor.worldX > x + 200)
        // Disposing the village releases what the landscape set up for this test.
        village.dispose()
    }
}

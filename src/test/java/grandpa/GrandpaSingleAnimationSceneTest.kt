package grandpa

import android.app.Application
import android.os.Looper
import app.landscape2.HouseLandscape
import app.sound.AndroidSoundManager
import landscape.actor.SpineLandscapeActor
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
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
class GrandpaSingleAnimationSceneTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun grandpaLoopsTheSleighIdle() {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:5368361")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5368361")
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
        val skel = """{"animations":{"walk/0":{},"sleigh/idle":{}}}"""
        val grandpa = SpineLandscapeActor(village.model, SpineObject(renderer, "grandpa", listOf("grandpa.json"), null, listOf(skel.toByteArray())))
        DisplayContainer().addChild(grandpa)
        village.life.javaClass.getDeclaredField("pigActor").apply { isAccessible = true }.set(village.life, SpineLandscapeActor(village.model, SpineObject(renderer, "pig", listOf("pig.json"), null, listOf(skel.toByteArray()))))
        val scene = GrandpaSingleAnimationScene(VillageHorseBehavior(grandpa), grandpa, "sleigh/idle", 0)
        grandpa.runScript(scene)
        renderer.renderFrame(1000)
        renderer.renderFrame(5000)
        assertEquals(GrandpaSingleAnimationScene.CMD_ANIM, scene.mode)
        village.dispose()
    }
}

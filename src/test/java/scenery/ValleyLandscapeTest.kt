package scenery

import android.app.Application
import android.os.Looper
import app.balloon.BalloonSpawner
import app.sound.AndroidSoundManager
import landscape.element.ContainerPart
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValleyLandscapeTest {
    @Test
    fun valleyBuildsItsPartsAndLaunchesBalloonsOutsideTheMiddleBand() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "valley"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Valley", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val valley = ValleyLandscape()
        context.getLandscapeRegistry().putBuilder(id) { valley }

        val task = OpenLandscapeTask(LandscapeNest(context), id)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        valley.setPlay(true)
        renderer.renderFrame(1000)
        renderer.renderFrame(2000)

        assertTrue(task.isSuccess)
        val parts = valley.model.children.filterIsInstance<ContainerPart>().single().children
        assertEquals(28, parts.size)
        assertTrue(parts[1] is FirLayer && parts.any { it is WindMillPart } && parts.any { it is VillagePart })
        // BalloonSpeed starts 40% of the balloons in 0..350 and the rest in 650..1280.
        val balloons = parts.filterIsInstance<BalloonSpawner>().single()
        val xs = List(200) { balloons.host.randomX() / valley.model.stageScale }
        assertTrue(xs.all { it in 0f..350f || it in 650f..1280f })
        assertTrue(xs.any { it < 350f } && xs.any { it > 650f })
    }
}

/*
 * Checks that a FireSmoke part emits smoke at one local time and stops once the moment moves to a
 * later hour. The test fills the stage's texture repository with a hand-built FlatBuffers tree, so
 * the smoke sprite can find its one puff texture. HearthLandscape only adds the fire to its view.
 * It is registered under a native id and opened, the looper is idled to finish the open, and one
 * frame is rendered. The moment's local time is then moved forward and applied. The assertions
 * read the single SmokeSprite inside the fire's container.
 */
package ambience

import android.app.Application
import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import fb.DobNode
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import particles.SmokeSprite
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBinding
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FireSmokeTest {
    private class HearthLandscape : Landscape() {
        val fire = FireSmoke(100f)

        override fun doInit() {
            val view = LandscapeView(this)
            setModel(view)
            view.addChild2(fire)
        }
    }

    @Test
    fun smokeRisesWhileTheMorningFireBurnsAndStopsAtTen() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The repository belongs to the LandscapeStage singleton that the renderer above created,
        // so the binding set below is the one the landscape reads.
        val repo = LandscapeStage.getInstance().textureRepo
        repo.loadTask
        // Builds the smallest tree DobNode.getRoot can read here: a root table whose child vector
        // holds one node named "Puff2" with an empty region table. Each field is written by its
        // slot index.
        val b = FlatBufferBuilder()
        b.startTable(0)
        val region = b.endTable()
        val puff = b.createString("Puff2")
        val named = b.createString("true")
        b.startTable(10)
        b.addOffset(0, puff, 0)
        b.addOffset(2, named, 0)
        b.addOffset(9, region, 0)
        val node = b.endTable()
        val kids = b.createVectorOfTables(intArrayOf(node))
        b.startTable(12)
        b.addOffset(11, kids, 0)
        b.finish(b.endTable())
        // The texture is registered with the manager so the binding points at a texture the
        // renderer knows.
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        repo.landscapeShareTask.binding = TextureBinding(texture, DobNode.getRoot(b.dataBuffer()))
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "hearth"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Hearth", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val day = TimeUtils.createDate(2024, 5, 1)
        // Eight hours into the chosen day, when the fire is expected to smoke.
        context.moment.localTime = day + 8 * TimeUtils.HOUR_MS
        val hearth = HearthLandscape()
        context.getLandscapeRegistry().putBuilder(id) { hearth }
        OpenLandscapeTask(LandscapeNest(context), id).start()
        shadowOf(Looper.getMainLooper()).idle()
        hearth.setPlay(true)
        // The view's own attach draws the sky atlas the tests don't have.
        hearth.fire.attach()
        // A single frame lets the fire create its smoke sprite and emit the first puffs that the
        // assertion below counts.
        renderer.renderFrame(1000)

        val smoke = hearth.fire.getContainer().children.filterIsInstance<SmokeSprite>().single()
        assertTrue(smoke.isEmitting() && smoke.children.isNotEmpty())
        // One minute past ten. apply() publishes the change, so the fire stops emitting without
        // another frame being rendered.
        context.moment.localTime = day + 10 * TimeUtils.HOUR_MS + TimeUtils.MINUTE_MS
        context.moment.apply()
        assertFalse(smoke.isEmitting())
    }
}

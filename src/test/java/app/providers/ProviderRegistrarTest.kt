/*
 * Registers the landscape providers on a context and opens two ids through them, checking the
 * built types and the bridge's ground. For each id, a LandscapeInfo with a manifest written in
 * code and a local path under landscape/ is put into the shared LandscapeInfoCollection before
 * OpenLandscapeTask runs. Each task is polled by idling the main looper 100 ms at a time. Both ids
 * open into the same nest, so the assert after the loop sees the second, and the nest's landscape
 * is disposed at the end.
 */
package app.providers

import android.app.Application
import java.util.concurrent.TimeUnit
import app.landscape.bridge.BridgeLandscape
import app.sound.AndroidSoundManager
import landscape.element.ContainerPart
import landscape.element.ElementLayer
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import scenery.FogElement
import smalltown.SmallTownLandscape
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderRegistrarTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun registeredIdsBuildTheOrientalBridgeAndTheSmallTown() {
        // The town's art is uploaded as textures, as a device of 4096 pixels takes them.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The renderer is sized though the nest is never attached.
        renderer.setSize(800, 600)
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        // Registered before any OpenLandscapeTask, so both ids can be built.
        ProviderRegistrar.registerProviders(context)
        // Kept off stage, as the sky atlas that attaching draws from is not in the test assets.
        val nest = LandscapeNest(context)
        for (id in listOf("com.yowindow.oriental", "com.yowindow.town")) {
            val manifest = LandscapeManifest()
            // The manifest has only a name and one view, with id main.
            manifest.readJson(JsonHelper.parseObject("""{"name": "$id", "views": [{"id": "main"}]}"""))
            LandscapeInfoCollection.put(LandscapeInfo(id).also {
                it.manifest = manifest
                // The art (and the town's street actors) come from the landscape's folder.
                it.localPath = "landscape/" + id.substringAfter("com.yowindow.")
                it.defaultView
            })
            val task = OpenLandscapeTask(nest, id)
            task.start()
            // Loops until the task finishes, idling 100 ms of looper time and sleeping 10 ms per
            // pass.
            while (!task.isFinished) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
            assertTrue(task.isSuccess)
            // Play is turned on and frames at 1000 and 2000 ms run before any check.
            nest.landscape.setPlay(true)
            renderer.renderFrame(1000)
            renderer.renderFrame(2000)
            if (id == "com.yowindow.oriental") {
                val bridge = nest.landscape as BridgeLandscape
                // Each single() requires exactly one ElementLayer under the root part and exactly
                // one child in it, cast to ContainerPart.
                val ground = bridge.model.rootPart.children.filterIsInstance<ElementLayer>().single().children.single() as ContainerPart
                // Out of a preview the feature switch is on, so the fog is the last element.
                assertTrue(ground.children.size == 26 && ground.children.last() is FogElement)
            }
        }
        // "town" builds the small town, not TownLandscape.
        assertTrue(nest.landscape is SmallTownLandscape)
        // Disposes the landscape, then idles the looper so work posted by dispose runs.
        nest.landscape.dispose()
        ShadowLooper.idleMainLooper()
    }
}

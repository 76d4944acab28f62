package app.effects

import android.app.Application
import java.util.concurrent.TimeUnit
import app.sound.AndroidSoundManager
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OceanLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun oceanBuildsUnderAFixedViewAndTicks() {
        // The ocean's art from the local server is uploaded as textures; no GL surface told the
        // limit here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        renderer.setSize(800, 600)
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "ocean"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Ocean", "views": [{"id": "main",
            "water": {"type": "ocean", "color": "3a6f8f", "horizonLevel": 300}}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.mode = 4
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val ocean = OceanLandscape()
        context.getLandscapeRegistry().putBuilder(id) { ocean }
        val task = OpenLandscapeTask(LandscapeNest(context), id)
        task.start()
        // The preloads wait for downloads under timeouts; the main looper's clock is moved on.
        while (!task.isFinished) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        ocean.setPlay(true)
        renderer.renderFrame(1000)
        renderer.renderFrame(2000)
        assertTrue(task.isSuccess)
        assertSame(ocean.model, ocean.life.parent)
        // The ocean's view keeps the origin and zoom it set rather than fitting the screen.
        val view = ocean.model.compute()
        assertEquals(1f, view.scale, 0f)
        assertEquals(0f, view.pan.values[0], 0f)
        // Shown in mode 4, the sky takes the ocean's blue gradient.
        assertEquals(0xff487396.toInt(), ocean.getSkyTint().getValue()?.top)
    }
}

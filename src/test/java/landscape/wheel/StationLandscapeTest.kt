package landscape.wheel

import android.app.Application
import app.providers.ProviderRegistrar
import app.sound.AndroidSoundManager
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
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import town.Man
import train.Train
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit

/**
 * The station opened from its id: on the stage its street seats people on the benches and sends
 * walkers about, and a train comes, stops and leaves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    private fun <T> find(d: DisplayObject, type: Class<T>, out: MutableSet<T>) {
        if (type.isInstance(d)) out.add(type.cast(d))
        if (d is DisplayContainer) for (c in ArrayList(d.children)) find(c, type, out)
    }

    @Test
    fun trainsAndWalkersComeThroughTheStation() {
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        renderer.setSize(1080, 1920)
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        ProviderRegistrar.registerProviders(context)
        val nest = LandscapeNest(context)
        val id = "com.yowindow.station"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Station", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = manifest; it.localPath = "landscape/station"; it.defaultView })
        // The shared textures (the sky's atlas) that attaching draws from, as the window preloads them
        val textures = (renderer.stage as LandscapeStage).textureRepo.loadTask
        val task = OpenLandscapeTask(nest, id)
        for (t in listOf(textures, task)) {
            t.start()
            while (!t.isFinished) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
        assertTrue(task.isSuccess)
        renderer.stage.addChild(nest)
        nest.setSize(1080f, 1920f)
        nest.validate()
        nest.landscape.setPlay(true)
        val trains = HashSet<Train>()
        val men = HashSet<Man>()
        val start = HashMap<Man, Float>()
        for (i in 1..1200) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            renderer.renderFrame(i * 100L)
            if (i % 10 == 0) {
                find(nest.landscape, Train::class.java, trains)
                val now = HashSet<Man>()
                find(nest.landscape, Man::class.java, now)
                for (m in now) start.putIfAbsent(m, m.worldX)
                men.addAll(now)
            }
        }
        assertTrue(trains.isNotEmpty() && trains.first().isDisposed)
        assertTrue(men.any { it.worldX != start[it] })
        nest.landscape.dispose()
        ShadowLooper.idleMainLooper()
    }
}

/*
 * Tests the decoration scene that a house with a lit window adds to its container, under
 * Robolectric with a local server rule. litWindowScene builds a town at 2 am. It loads location
 * info through the rule, selects that location and sets up a renderer whose stage holds a small
 * atlas of 8 by 8 figure regions. It then attaches a house whose factory adds one lit window. Each
 * test moves time only through renderer.renderFrame with millisecond timestamps, checks the
 * scene's children or the sounds it plays, and disposes the town at the end.
 */
package app.scene.decor

import android.app.Application
import android.os.Looper
import app.house.HouseBase
import app.tasks.Sound
import app.tasks.SoundManager
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DecorationSceneTest {
    /**
     * local.run executes the location info load task under this rule before the location is built
     * and selected.
     */
    @get:Rule
    val local = LocalServerRule()

    /** A town at 2 am with one house whose lit window shows the decoration scene. */
    private fun litWindowScene(): Pair<Landscape, DecorationScene> {
        YoModel.locationManager.start()
        // The same id is loaded first and then selected, so the load comes before select.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:264371").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:264371")
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // Every figure name gets an 8 by 8 region at the origin of one texture, so the atlas can
        // make a sprite for any figure the scene picks; the "reserved" region becomes the window
        // sprite.
        val figures = listOf("reserved", "ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile",
            "ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront", "CatShadow")
        val regions = figures.joinToString("") { """<SubTexture name="$it" x="0" y="0" width="8" height="8"/>""" }
        val atlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        (renderer.stage as LandscapeStage).uiAtlas = atlas
        // onPrepare adds the lit window named w1, which matches the sprite named w1 inside the
        // container named house that is added to the town below.
        val house = object : HouseBase("house", 100f) {
            override fun onPrepare() {
                getFactory().addLitWindow("w1")
            }
        }
        val town = object : Landscape() {
            override fun doInit() {
                val view = LandscapeView(this)
                setModel(view)
                view.addChild2(house)
            }
        }
        // The container named house, holding sprite w1, gives the house and its window display
        // objects with the names used in onPrepare.
        town.addChild(DisplayContainer().also { it.name = "house"; it.addChild(atlas.createSprite("reserved").also { w -> w.name = "w1" }) })
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Town", "views": [{"id": "main"}]}"""))
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        // Local time is start of day plus 2 × 3,600,000 = 7,200,000 ms; apply pushes the moment to
        // the model, and idling the main looper runs posted work before initialize.
        context.moment.localTime = TimeUtils.startOfDay(TimeUtils.now()) + 2 * TimeUtils.HOUR_MS
        context.momentModel.apply()
        shadowOf(Looper.getMainLooper()).idle()
        town.initialize(context, LandscapeInfo("town").also { it.manifest = manifest })
        town.model.setHeight(450)
        town.transform = LandscapeTransform()
        house.attach()
        // The scene is found by type among the house container's children; first throws if attach
        // added none.
        return town to house.getContainer().children.first { it is DecorationScene } as DecorationScene
    }

    @Test
    fun litWindowAtNightSendsAFigureAcrossAfterItsDelay() {
        val (town, scene) = litWindowScene()
        val renderer = town.context.renderer
        // The first frame at 1000 ms is the time base, and 41000 ms lies exactly 40 s after it.
        renderer.renderFrame(1000)
        renderer.renderFrame(41000)
        // The delay is at most 40 s; then a passer-by, a mower or a cat shadow crosses the glass.
        assertEquals(1, scene.children.size)
        // By 101000 ms, 60 s after the check above, the figure has crossed and been removed.
        renderer.renderFrame(101000)
        assertEquals(0, scene.children.size)
        town.dispose()
    }

    @Test
    fun aPasserByOrTheCatShadowSoundsWhileSoundIsOn() {
        val (town, scene) = litWindowScene()
        val played = ArrayList<String>()
        // The fake manager records each played path; createSound throws, so the test fails if the
        // scene asks to create a sound instead of playing one by path.
        town.context.soundManager = object : SoundManager("sound") {
            override fun createSound(path: String): Sound = throw UnsupportedOperationException()
            override fun setPaused(isPaused: Boolean) {}
            override fun play(path: String, volume: Float, pan: Float, priority: Int) {
                played.add(path)
            }
        }
        // A passer-by or the cat shadow comes in one scene of five; the mower has no sound.
        for (t in 1000L..4_000_000L step 1000L) {
            town.context.renderer.renderFrame(t)
            if (scene.children.isNotEmpty()) scene.playEffectOnEvent(true)
            if (played.isNotEmpty()) break
        }
        assertTrue(played.isNotEmpty())
        town.dispose()
    }
}

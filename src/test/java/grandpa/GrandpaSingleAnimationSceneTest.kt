/*
 * Sets up a village HouseLandscape for one loaded location on a LandscapeStage and runs grandpa's
 * scenes on a SpineLandscapeActor whose skeleton JSON each test supplies, rendering in 100 ms
 * frames. Each test must call startVillage first: it loads and selects the location, raises
 * GlCapabilities' texture limit, builds renderer, context, manifest and village, and adds grandpa,
 * a door actor and a pig actor. The scene helper builds most scenes through their constructors by
 * reflection. run starts a scene and renders frames until a condition holds or the time runs out.
 * The assertions read the scene's mode, track animations, attachments, position or alpha.
 */
package grandpa

import android.app.Application
import android.os.Looper
import app.landscape2.HouseLandscape
import app.landscape2.MODE_DOOR_WAIT
import app.landscape2.MODE_HOME_OUT
import app.landscape2.WalkingActor
import app.sound.AndroidSoundManager
import events.EventBus
import landscape.actor.SpineLandscapeActor
import kotlin.math.abs
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import rs.lib.mp.pixi.GlCapabilities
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
import yo.mood.MoodIndicatorController

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrandpaSingleAnimationSceneTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var renderer: MpPixiRenderer
    private lateinit var village: HouseLandscape
    private lateinit var grandpa: SpineLandscapeActor
    private val container = DisplayContainer()
    /**
     * Frame clock in ms shared by every run call in a test. Each frame adds 100, so the first run
     * renders at 1100, 1200, …, and time only moves forward.
     */
    private var time = 1000L

    /**
     * Wraps a SpineObject with one file name and the given skeleton bytes in an actor on the
     * village model. It reads village.model, so the village must be initialized first.
     */
    private fun actor(name: String, skel: String) =
        SpineLandscapeActor(village.model, SpineObject(renderer, name, listOf("$name.json"), null, listOf(skel.toByteArray())))

    private fun startVillage(skel: String) {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:5368361")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5368361")
        shadowOf(Looper.getMainLooper()).idle()
        // The scenes' art is uploaded as textures; no GL surface told the limit here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Village", "views": [{"id": "main"}], "actions": ["swim"]}"""))
        village = HouseLandscape()
        village.initialize(context, LandscapeInfo("village").also {
            it.manifest = manifest
            it.localPath = "landscape/village"
        })
        village.model.projector = Projector()
        grandpa = actor("grandpa", skel)
        container.addChild(grandpa)
        renderer.stage.addChild(container)
        // Gives the village a door actor named door_spn, with an empty skeleton, in its life
        // container.
        village.life.getContainer().addChild(actor("door", "{}").also { it.name = "door_spn" })
        // Sets the life's pigActor field by reflection to a pig actor that uses the same skeleton
        // as grandpa.
        village.life.javaClass.getDeclaredField("pigActor").apply { isAccessible = true }.set(village.life, actor("pig", skel))
    }

    /** The scene [type] made by its own constructor, with [flags] (1: already in place). */
    private fun <T : WalkingActor> scene(type: Class<T>, vararg more: Any, flags: Int = 1): T {
        // Arguments in constructor order: a horse behavior on grandpa, grandpa, any extra
        // arguments, then flags last.
        val args = arrayOf<Any>(VillageHorseBehavior(grandpa), grandpa, *more, flags)
        // Picks the first non-synthetic constructor with exactly that many parameters, which skips
        // Kotlin's synthetic default-argument constructor. Parameter types are not checked, so a
        // mismatch throws IllegalArgumentException from newInstance, and no match throws
        // NoSuchElementException.
        val constructor = type.declaredConstructors.first { !it.isSynthetic && it.parameterCount == args.size }
        // Needed when the constructor isn't public.
        constructor.isAccessible = true
        return type.cast(constructor.newInstance(*args))
    }

    /** Runs [scene] on grandpa for up to [seconds], until [done]. */
    private fun run(scene: WalkingActor, seconds: Int, done: () -> Boolean = { false }) {
        // A scene that already has a parent is not started again, so run can be called repeatedly
        // to continue one scene.
        if (scene.parent == null) grandpa.runScript(scene)
        // Renders seconds × 10 frames of 100 ms each, checking done before every frame; a
        // condition already true renders nothing. For example, run(scene, 3) renders at most 30
        // frames, which is 3 s.
        repeat(seconds * 10) {
            if (done()) return
            time += 100
            renderer.renderFrame(time)
            // Lets work a frame queued on the main looper run before the next frame.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @After
    fun dispose() {
        // Every test calls startVillage, so village is set here; a test that didn't call it would
        // throw UninitializedPropertyAccessException.
        village.dispose()
    }

    @Test
    fun grandpaLoopsTheSleighIdle() {
        startVillage("{}")
        // Built directly with its animation name and 0. Only two frames render, at 1000 and 5000
        // ms, and the looper is not idled.
        val scene = GrandpaSingleAnimationScene(VillageHorseBehavior(grandpa), grandpa, "sleigh/idle", 0)
        grandpa.runScript(scene)
        renderer.renderFrame(1000)
        renderer.renderFrame(5000)
        assertEquals(GrandpaSingleAnimationScene.CMD_ANIM, scene.mode)
        assertEquals("sleigh/idle", scene.trackAnims[0])
    }

    @Test
    fun grandpaDrawsWaterThenCarriesItHome() {
        // The animation's only key is at time 2, which gives it a length of 2 s; the later run
        // allows 5 s for the walk to begin.
        startVillage("""{"animations":{"well/take_water":{"a":[{"time":2}]}}}""")
        // The well's skeleton has an animation named "animation", which the scene is expected to
        // start on the well's track 0.
        val well = actor("well", """{"animations":{"animation":{}}}""")
        well.name = "well_spn"
        container.addChild(well)
        val scene = scene(WellWaterScene::class.java)
        run(scene, 1)
        assertEquals("well/take_water", scene.trackAnims[0])
        assertEquals("animation", well.spineObject.state.getCurrent(0)?.animationName)
        run(scene, 5) { scene.mode == WalkingActor.MODE_WALK }
        assertEquals(WalkingActor.MODE_WALK, scene.mode)
    }

    @Test
    fun grandpaPlucksMushroomsWithTheBasket() {
        startVillage("{}")
        val scene = scene(MushroomPluckScene::class.java, MoodIndicatorController(village.model))
        run(scene, 1)
        assertTrue(scene.attachments.containsKey("basket"))
        assertEquals(0.6f, scene.speedMul)
    }

    @Test
    fun wanderingGrandpasUmbrellaLoadsFromTheVillagesArt() {
        startVillage("{}")
        val scene = scene(GrandpaWanderScene::class.java, MoodIndicatorController(village.model))
        // Looks the umbrella up in the container on every call, so it reads null until an actor of
        // that name exists.
        val umbrella = { container.getChildByNameOrNull("umbrella") as SpineLandscapeActor? }
        // The art loads off the frame thread: frames run until it has, for at most ten seconds.
        val end = System.currentTimeMillis() + 10_000
        // Sleeps 10 ms between one-second runs so the loading thread can progress. The deadline is
        // wall-clock time, not the frame clock.
        while (umbrella()?.spineObject?.isLoaded() != true && System.currentTimeMillis() < end) { run(scene, 1); Thread.sleep(10) }
        assertTrue(umbrella()!!.spineObject.isLoaded())
    }

    @Test
    fun wanderingGrandpaHeadsHomeWhenItRains() {
        startVillage("{}")
        val scene = scene(GrandpaWanderScene::class.java, MoodIndicatorController(village.model))
        run(scene, 1)
        assertTrue(scene.hasCommandIn(listOf(2000)))
        // The rain event is dispatched on the scene's own timeline with no data; hasCommandIn is
        // true when any listed mode is present.
        scene.timeline.dispatch(EventBus.Event("rain", null))
        assertTrue(scene.hasCommandIn(listOf(1010, 500)))
    }

    @Test
    fun grandpaDrillsTheIceThenFishes() {
        startVillage("{}")
        val scene = scene(WinterFishingScene::class.java)
        // Allows up to 120 s of frames for drilling to start, then 10 s more for the idle
        // animation.
        run(scene, 120) { scene.trackAnims[0] == "winter_fishing/drill_hole" }
        assertEquals("winter_fishing/drill_hole", scene.trackAnims[0])
        run(scene, 10) { scene.trackAnims[0] == "winter_fishing/idle" }
        assertEquals("winter_fishing/idle", scene.trackAnims[0])
    }

    @Test
    fun grandpaMowsALine() {
        startVillage("{}")
        val scene = scene(GrandpaMow::class.java, MoodIndicatorController(village.model))
        // Allows up to 60 s for mode 2000, then 3 s more of frames, during which worldX must
        // change while mow/mow plays.
        run(scene, 60) { scene.mode == 2000 }
        val x = grandpa.worldX
        run(scene, 3)
        assertEquals("mow/mow", scene.trackAnims[0])
        assertTrue(grandpa.worldX != x)
    }

    @Test
    fun grandpaFishesAtTheRiver() {
        startVillage("{}")
        val scene = scene(GrandpaFishing::class.java)
        run(scene, 60) { scene.trackAnims[0] == "fishing_start" }
        assertEquals("fishing_start", scene.trackAnims[0])
    }

    @Test
    fun grandpaShakesHisFistFromTheDoorThenGoesBackIn() {
        startVillage("{}")
        // Built directly with two zeros. Within 1 s the fist shake plays with grandpa fully
        // visible, and after 3 s more his alpha is 0.
        val scene = GrandpaSingleActionScene(VillageHorseBehavior(grandpa), grandpa, 0, 0)
        run(scene, 1)
        assertEquals("mini_scene/shake_ones_fist", scene.trackAnims[0])
        assertEquals(1f, grandpa.spineObject.alpha)
        run(scene, 3)
        assertEquals(0f, grandpa.spineObject.alpha)
    }

    @Test
    fun grandpaWaitsForTheDoorThenComesOut() {
        startVillage("{}")
        // flags 0 means not already in place, so the door modes come first. The run stops as soon
        // as neither door mode is present.
        val scene = scene(GrandpaWanderScene::class.java, MoodIndicatorController(village.model), flags = 0)
        run(scene, 3) { !scene.hasCommandIn(listOf(MODE_DOOR_WAIT, MODE_HOME_OUT)) }
        assertFalse(scene.hasCommandIn(listOf(MODE_DOOR_WAIT, MODE_HOME_OUT)))
        assertEquals(1f, grandpa.spineObject.alpha)
    }

    @Test
    fun grandpaMoonwalksOutAndStaysThereUntilHeWalksBack() {
        startVillage("{}")
        val scene = scene(GrandpaWorkout::class.java, 1, MoodIndicatorController(village.model))
        run(scene, 90) { scene.mode == 2014 }
        val x = grandpa.worldX
        // The turn after the moonwalk plays on while the moonwalk's entry has ended.
        run(scene, 10) { scene.mode == 2015 || grandpa.worldX.isNaN() }
        // Expects 70 units from the position at mode 2014, within 1. If the run stopped on a NaN
        // worldX, this assertion fails.
        assertEquals(x + 70f, grandpa.worldX, 1f)
    }

    @Test
    fun grandpaChasesThePigAcrossTheVillage() {
        startVillage("{}")
        val scene = PigPursuitScene(VillageHorseBehavior(grandpa), grandpa)
        grandpa.runScript(scene)
        // The renderer has no size here, so both screen edges are at x 0: he starts 240 beyond
        // one of them and runs to his way's end beyond the other.
        val start = grandpa.worldX
        run(scene, 5) { scene.mode == WalkingActor.MODE_WALK }
        // He starts 240 from x 0 on either side.
        assertEquals(240f, abs(start), 0.01f)
        // The product of targetX and start is negative only when they lie on opposite sides of 0;
        // the message shows both values.
        assertTrue("from $start to ${scene.targetX}", scene.targetX * start < 0f)
    }

    @Test
    fun grandpaFliesTheKiteThenWalksOn() {
        startVillage("{}")
        val scene = scene(GrandpaKite::class.java)
        // He turns to the left first (he stands facing right, as his actor), then flies it for 5 s.
        run(scene, 10) { scene.mode == WalkingActor.MODE_WALK }
        // The 10 s allowed must cover the turn plus the 5 s of flying.
        assertEquals(WalkingActor.MODE_WALK, scene.mode)
    }
}

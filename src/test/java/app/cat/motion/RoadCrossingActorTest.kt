/*
 * Checks the cat's road crossing in a village landscape built under Robolectric against the local
 * server rule. village() loads a location's info, makes a renderer with a landscape stage and
 * initializes a HouseLandscape from an inline manifest, and cat() adds a Spine actor whose
 * skeleton JSON has only empty animations under a few names. The first test drives a
 * RoadCrossingActor directly and fires a road warning on the timeline. The other two attach the
 * village's life and wait for its scheduler to send the cat out. Each test disposes the village at
 * its end.
 */
package app.cat.motion

import android.app.Application
import android.os.Looper
import app.landscape2.HouseLandscape
import app.sound.AndroidSoundManager
import landscape.actor.SpineLandscapeActor
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import events.EventBus
import kotlin.random.Random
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoadCrossingActorTest {
    /**
     * Gives the location load in village() a server to answer it; JUnit applies the rule around
     * each test.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * Set by village(), so a test must call village() or cat() before it touches the renderer or
     * the village.
     */
    private lateinit var renderer: MpPixiRenderer
    private lateinit var village: HouseLandscape

    private fun village() {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3060972")
        request.clientItem = "test"
        // The info request runs to its end through the rule before select asks for the same id.
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3060972")
        // Runs what the load and the selection posted to the main looper, so the location is in
        // place before the landscape context is built on it.
        shadowOf(Looper.getMainLooper()).idle()
        // The village's art is uploaded as textures; no GL surface told the limit here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val manifest = LandscapeManifest()
        // One view, "main", and an action list, read from inline JSON rather than from a packaged
        // manifest.
        manifest.readJson(JsonHelper.parseObject("""{"name": "Village", "views": [{"id": "main"}], "actions": ["swim"]}"""))
        village = HouseLandscape()
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        village.initialize(context, LandscapeInfo("village").also {
            it.manifest = manifest
            // The art itself is read from the packaged village folder under this local path.
            it.localPath = "landscape/village"
        })
        village.model.projector = Projector()
    }

    private fun cat(): SpineLandscapeActor {
        village()
        val skel = """{"animations":{"walk/0":{},"idle/tree_up":{},"idle/tree_idle":{},"idle/tree_dwn":{},"idle/yawns_in_profile":{}}}"""
        val cat = SpineLandscapeActor(village.model, SpineObject(renderer, "cat", listOf("cat.json"), null, listOf(skel.toByteArray())))
        // Puts the actor into a display tree under a throwaway container, not the village's own
        // life container.
        DisplayContainer().addChild(cat)
        return cat
    }

    @Test
    fun catOnTheRoadStepsAsideWhenTheRoadIsUnsafe() {
        val cat = cat()
        // The crossing of kind 1 runs as the actor's script.
        cat.runScript(RoadCrossingActor(cat, 1))
        // Each frame index n renders at n × 500 ms and moves the Spine animation on by 0.5 s, so
        // the two clocks stay in step; frames(2, 2) renders at 1000 ms.
        fun frames(from: Int, to: Int) = (from..to).forEach {
            renderer.renderFrame(it * 500L)
            cat.spineObject.update(0.5f)
        }
        frames(1, 1)
        // Type 1 comes in from the left on the road, at node 24's depth.
        val road = village.life.navGraph.getNode(24).position.y
        assertEquals(road, cat.worldZ, 0.01f)
        // On entry it stands at or to the left of node 1's x.
        assertTrue(cat.worldX <= village.life.navGraph.getNode(1).position.x)
        // The warning reaches the crossing as a named event on the village life's timeline, with
        // no payload.
        village.life.timeline.dispatch(EventBus.Event("beware_road", null))
        frames(2, 2)
        // It starts easing 20 units off the road, to its side.
        assertTrue(cat.worldZ > road + 5f && cat.worldZ < road + 20f)
        village.dispose()
    }

    @Test
    fun attachedVillageSendsTheCatAcrossTheRoadAfterItsWait() {
        village()
        village.life.attach()
        // A frame at 1 s, then one at 37 s, which the test counts as past the cat's wait.
        renderer.renderFrame(1000)
        renderer.renderFrame(37000)
        // The cat's art loads on background threads; wait for it, bounded.
        var cat: SpineLandscapeActor? = null
        // At most 600 rounds of 50 ms, about 30 s, each idling the main looper so results posted
        // from background threads are delivered.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            // The cat is found by its name among the life container's children; it stays null
            // until the actor is added there.
            cat = village.life.getContainer().children.firstOrNull { it.name == "cat" } as SpineLandscapeActor?
            if (cat != null) break
            Thread.sleep(50)
        }
        // The script's current child shows which errand the scheduler chose.
        assertTrue(cat!!.script?.child is RoadCrossingActor)
        village.dispose()
    }

    @Test
    fun catSentAfterItsWaitComesInOnTheRoad() {
        village()
        village.life.attach()
        renderer.renderFrame(1000)
        // The private catActor field is read by reflection, so the randomizer can be replaced
        // before the 37 s frame makes the scheduler draw.
        val cat = village.life.javaClass.getDeclaredField("catActor").apply { isAccessible = true }.get(village.life) as SpineLandscapeActor
        // The scheduler's next draw picks the crossing: Random(0) draws 4 from 5 kinds, 1 from 2.
        VillageActorScheduler::class.java.getDeclaredField("lazyRandomizer").apply { isAccessible = true }.set(cat.script, lazyOf(Random(0)))
        renderer.renderFrame(37000)
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            // The actor already exists here, so having a parent is what marks it as sent out.
            if (cat.parent != null) break
            Thread.sleep(50)
        }
        assertTrue(cat.script?.child is RoadCrossingActor)
        // It comes in from a screen edge on the road, at node 24's depth, not where it last stood.
        assertEquals(village.life.navGraph.getNode(24).position.y, cat.worldZ, 0.01f)
        village.dispose()
    }
}

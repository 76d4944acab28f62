/*
 * Runs the cat scripts PoseActor and WaveActor on a SpineLandscapeActor inside a real
 * HouseLandscape, and checks where the cat is and what mode it is in after given numbers of
 * frames. cat() selects a location loaded through LocalServerRule, builds a renderer and a
 * context, and initializes the village from an inline manifest and its local path. It then creates
 * a cat actor from a skeleton that names only its animations. frames renders each step at
 * half-second times and advances the skeleton by the same amount. Positions are compared against
 * nodes of the village's navigation graph.
 */
package app.cat.motion

import android.app.Application
import android.os.Looper
import app.landscape2.HouseLandscape
import app.sound.AndroidSoundManager
import landscape.actor.SpineLandscapeActor
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import geom.Vector2
import math.MathUtils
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
class PoseActorTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var renderer: MpPixiRenderer
    private lateinit var village: HouseLandscape

    private fun cat(): SpineLandscapeActor {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:2267057")
        request.clientItem = "test"
        // The location info is loaded from the local server before the location selects the same
        // id. The idle lets the selection finish.
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:2267057")
        shadowOf(Looper.getMainLooper()).idle()
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Village", "views": [{"id": "main"}], "actions": ["swim"]}"""))
        village = HouseLandscape()
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        village.initialize(context, LandscapeInfo("village").also {
            it.manifest = manifest
            it.localPath = "landscape/village"
        })
        // A projector is set before the actor is created on this model.
        village.model.projector = Projector()
        // The skeleton defines only the animation names the scripts use, with empty clips, so no
        // art is loaded.
        val skel = """{"animations":{"walk/0":{},"idle/tree_up":{},"idle/tree_idle":{},"idle/tree_dwn":{},"idle/yawns_in_profile":{}}}"""
        val cat = SpineLandscapeActor(village.model, SpineObject(renderer, "cat", listOf("cat.json"), null, listOf(skel.toByteArray())))
        // Parents the actor so it sits in a display tree, as it would in the landscape.
        DisplayContainer().addChild(cat)
        return cat
    }

    /**
     * Frame t renders at t × 500 ms and advances the clips by 0.5 s, so frames 1 to 7 cover 3.5 s.
     */
    private fun frames(cat: SpineLandscapeActor, from: Int, to: Int) {
        for (t in from..to) {
            renderer.renderFrame(t * 500L)
            // the renderer's part: advance the skeleton's clips
            cat.spineObject.update(0.5f)
        }
    }

    @Test
    fun catWalksToTheTreeClimbsItAndTurnsBack() {
        val cat = cat()
        val pose = PoseActor(cat)
        cat.runScript(pose)
        val graph = village.life.navGraph
        fun frames(from: Int, to: Int) = frames(cat, from, to)
        // Seven frames, 3.5 s, are enough to reach the tree.
        frames(1, 7)
        // From node 5 the cat walks to the tree at node 8.
        assertEquals(graph.getNode(8).position, Vector2(cat.worldX, cat.worldZ))
        frames(8, 11)
        // up the tree, along it, down again
        assertEquals(CatWalkBehavior.MODE_ACTION, pose.mode)
        // subState 2 is the value this point of the climb is expected to show.
        assertEquals(2, pose.subState)
        frames(12, 30)
        // It turns round and walks on to node 0.
        assertEquals(MathUtils.RIGHT, cat.direction)
        assertEquals(graph.getNode(0).position, Vector2(cat.worldX, cat.worldZ))
        village.dispose()
    }

    @Test
    fun wavingCatWalksItsRoundAndYawns() {
        val cat = cat()
        val wave = WaveActor(cat)
        cat.runScript(wave)
        // 42 frames are 21 s of the waving cat's script.
        frames(cat, 1, 42)
        // After its round of ten nodes, ending at node 2, the cat yawns, still drifting on.
        assertEquals(CatWalkBehavior.MODE_YAWN, wave.mode)
        // A 10-unit tolerance on x, since the cat is still drifting while it yawns.
        assertEquals(village.life.navGraph.getNode(2).position.x, cat.worldX, 10f)
        frames(cat, 43, 50)
        // then sets off on the round again
        assertEquals(9, wave.subState)
        village.dispose()
    }
}

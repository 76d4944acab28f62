/*
 * Runs a WalkingHorsesPart inside a small landscape under Robolectric and follows one horse from
 * the moment it appears until it is removed. PastureLandscape builds the view and adds the shared
 * `horses` part to a ground container. The test registers that landscape under a native id, opens
 * it through OpenLandscapeTask, attaches the ground and turns on play. It then drives time with a
 * local step function that moves the main looper and the render clock together. Each check reads
 * the single WalkingHorsePart child through its actor's world position, its selected track and its
 * disposal state.
 */
package actor

import android.app.Application
import android.os.Looper
import app.sound.AndroidSoundManager
import core.AppHolder
import landscape.element.ContainerPart
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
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
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WalkingHorsesPartTest {
    /**
     * Kept as a field so the inner landscape can set it up in doInit and the test can inspect its
     * children afterwards.
     */
    private val horses = WalkingHorsesPart("horse_mc", "bridge_mc")

    /** Adds the horses to its ground the way the oriental bridge does. */
    private inner class PastureLandscape : Landscape() {
        val ground = ContainerPart()

        override fun doInit() {
            val view = LandscapeView(this)
            setModel(view)
            view.addChild2(ground)
            // The only area's speed, 825, is what the test later expects as the horse's world Y
            // once it is multiplied by the stage scale.
            horses.areas = arrayListOf(ActorParams().also { it.speed = 825f })
            horses.pseudoZ = 600f
            horses.scale = 600f
            horses.horseScale = 1.2f
            ground.add(horses)
        }
    }

    @Test
    fun aHorseLoadsItsArtComesInAndWalks() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // Gives GlCapabilities a texture size limit through reflection before any renderer or
        // texture work runs.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "pasture"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Pasture", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val landscape = PastureLandscape()
        context.getLandscapeRegistry().putBuilder(id) { landscape }
        // The idle below runs the main-looper work this open posts, so doInit has run and `ground`
        // exists before it is attached.
        OpenLandscapeTask(LandscapeNest(context), id).start()
        shadowOf(Looper.getMainLooper()).idle()
        // The view's own attach draws the sky atlas the tests don't have; the ground attaches as
        // the view attaches it.
        landscape.ground.attach()
        landscape.setPlay(true)

        var time = 1000L
        // Each step moves the shadow looper and the render clock by the same 100 ms, so posted
        // tasks and frame animation stay in step. The 5 ms sleep lets work that follows the wall
        // clock move on.
        fun step() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            time += 100
            renderer.renderFrame(time)
            Thread.sleep(5)
        }
        // Waits at most 300 steps, 30 s of test time, for the first horse to be spawned. single()
        // then fails if none appeared or if more than one did.
        repeat(300) { if (horses.children.isEmpty()) step() }
        val horse = horses.children.single() as WalkingHorsePart
        val scale = landscape.model.stageScale
        assertEquals(825f * scale, horse.actor.worldY)
        val x = horse.actor.worldX
        repeat(20) { step() }
        // 40 units a second for 2 s
        assertEquals(80f * scale, Math.abs(horse.actor.worldX - x), 5f)
        assertEquals("walk", horse.actor.trackStack.selectedTrack?.getName())
        // Allows up to 600 more steps, 60 s, for the horse to walk off and be disposed.
        repeat(600) { if (!horse.isDisposed) step() }
        // Past the far edge the horse leaves its host.
        assertTrue(horse.isDisposed && horse !in horses.children)
    }
}

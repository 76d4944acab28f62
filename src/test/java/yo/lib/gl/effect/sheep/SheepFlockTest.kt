/*
 * Opens a minimal landscape through the real open path, then places twenty sheep in a rectangular
 * area and checks that they stand on the ground plane and that rendering moves them. The
 * landscape's info is registered by id, and its builder goes into the context's registry before
 * OpenLandscapeTask starts. Idling the main looper runs what the task posted, so the landscape is
 * opened before any sheep is built on its model.
 */
package yo.lib.gl.effect.sheep

import android.app.Application
import android.os.Looper
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import p6.Projector
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import shape.AreaOutline
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SheepFlockTest {
    /**
     * Its init only sets a LandscapeView as the model, which is all the sheep here use.
     */
    private class PastureLandscape : Landscape() {
        override fun doInit() {
            setModel(LandscapeView(this))
        }
    }

    @Test
    fun flockGrazesOnTheGroundPlane() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "pasture"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Pasture", "views": [{"id": "main"}]}"""))
        // Registers the manifest under the native id so the open task can find it; the value read
        // from defaultView is discarded.
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val built = PastureLandscape()
        // The builder always returns the same instance, so the test keeps a handle on the
        // landscape it opened.
        context.getLandscapeRegistry().putBuilder(id) { built }
        OpenLandscapeTask(LandscapeNest(context), id).start()
        shadowOf(Looper.getMainLooper()).idle()

        val projector = Projector()
        projector.setup(428f, 600f, 470f, 400f)
        val area = SheepArea()
        // Outline as x,y pairs: corners (600,420), (790,420), (790,495) and (600,495).
        area.outline = AreaOutline(doubleArrayOf(600.0, 420.0, 790.0, 420.0, 790.0, 495.0, 600.0, 495.0))
        val container = DisplayContainer()
        val flock = SheepFlock(built, container, area)
        flock.projector = projector
        flock.actorFactory = object : SheepFlock.ActorFactory {
            override fun create() = Sheep(flock, built.model, Sprite2(null)).also { it.projector = projector }
        }
        flock.populate(20)

        val sheep = container.children.filterIsInstance<Sheep>()
        assertEquals(20, sheep.size)
        // Each sheep's worldZ must match the projector's conversion of its screenY to within 0.01.
        sheep.forEach { assertEquals(projector.screenYToWorldZ(it.screenY), it.worldZ, 0.01f) }
        val before = sheep.map { it.worldX to it.worldZ }
        // Two frames are rendered, passed 1000 and then 3000. Positions are compared as lists of
        // (worldX, worldZ) pairs, so any sheep that moved makes the lists differ.
        renderer.renderFrame(1000)
        renderer.renderFrame(3000)
        assertNotEquals(before, sheep.map { it.worldX to it.worldZ })
    }
}

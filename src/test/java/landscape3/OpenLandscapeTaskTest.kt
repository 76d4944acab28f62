/*
 * Opens a native landscape through OpenLandscapeTask and checks that the nest ends up holding the
 * landscape made by the builder registered for that id, initialized from the info put into
 * LandscapeInfoCollection. The manifest read from JSON supplies the name and the horizon level of
 * the view with id main. Both are expected on the built landscape's info and view model.
 * HillLandscape's doInit installs a LandscapeView and adds a child part, so the test can check
 * that the part gets bound to its landscape.
 */
package landscape3

import android.app.Application
import android.os.Looper
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpenLandscapeTaskTest {
    private class HillLandscape : Landscape() {
        /**
         * Created without a landscape argument. The last assertion expects it to be bound to this
         * landscape once doInit adds it under rootPart.
         */
        val hill = LandscapePart("hill")

        override fun doInit() {
            setModel(LandscapeView(this))
            rootPart.addChild2(hill)
        }
    }

    @Test
    fun openedLandscapeIsBuiltFromItsInfoAndReplacesTheDefault() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The same id is used for the stored info, the registered builder and the task, so all
        // three meet on it.
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "hill"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Hill", "views": [{"id": "main", "horizonLevel": 400}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val built = HillLandscape()
        // The builder returns the same instance on every call, which lets assertSame compare it
        // with nest.landscape.
        context.getLandscapeRegistry().putBuilder(id) { built }
        // Kept off stage: attaching draws the sun glow from the stage's sky atlas, which the app's
        // preload reads from assets the tests don't have.
        val nest = LandscapeNest(context)

        val task = OpenLandscapeTask(nest, id)
        task.start()
        // A single idle is expected to be enough: the task should be finished once the looper has
        // run its queued work.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(task.isSuccess)
        assertSame(built, nest.landscape)
        // isInitialized shows that the task ran the landscape's init, which is where doInit adds
        // the hill part checked last.
        assertTrue(built.isInitialized)
        assertEquals("Hill", built.requiredInfo.manifest.name)
        assertEquals(400, built.model.landscapeViewInfo.manifest.horizonLevel)
        assertSame(built, built.hill.landscape)
    }
}

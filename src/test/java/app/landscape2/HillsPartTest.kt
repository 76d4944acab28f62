/*
 * Opens a native "hills" landscape through OpenLandscapeTask and checks the scene HillsPart
 * builds. A manifest-backed LandscapeInfo is registered under the native ID. The context's
 * registry builder returns a test landscape that adds a HillsPart to its root. After the open
 * succeeds, the test checks the hills' pseudo-depths and types, the snow books' winter mode and
 * the houses on the second hill.
 */
package app.landscape2

import android.app.Application
import android.os.Looper
import buildings.HousePart
import landscape.element.SnowGroundBook
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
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
class HillsPartTest {
    /**
     * doInit installs a LandscapeView model before adding the hills to its root part. The hills
     * field stays reachable so the test can inspect the built children.
     */
    private class HillsLandscape : Landscape() {
        val hills = HillsPart()

        override fun doInit() {
            setModel(LandscapeView(this))
            rootPart.addChild2(hills)
        }
    }

    @Test
    fun openedLandscapeBuildsSixHillsWithHousesOnTheNearTwo() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The native prefix makes the ID a native landscape ID, which OpenLandscapeTask resolves
        // through the registry below.
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "hills"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Hills", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val built = HillsLandscape()
        // The builder hands back the instance created above, so the test can read its parts after
        // opening.
        context.getLandscapeRegistry().putBuilder(id) { built }

        val task = OpenLandscapeTask(LandscapeNest(context), id)
        task.start()
        // Idling the main looper runs the open task's posted steps, so the task is done before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(task.isSuccess)
        val hills = built.hills.children
        // Six hills in depth order: two near at 1400, three at 4000 and the farthest at 12000.
        assertEquals(listOf(1400f, 1400f, 4000f, 4000f, 4000f, 12000f), hills.map { it.pseudoZ })
        assertTrue(hills[0] is HillSceneOne && hills[1] is HillSceneTwo)
        // Every hill after the first two is a SnowGroundBook in winter mode.
        assertTrue(hills.drop(2).all { it is SnowGroundBook && it.winterMode })
        val houses = hills[1].children.filterIsInstance<HousePart>()
        // The second hill holds two houses, with two and four named windows.
        assertEquals(listOf(listOf("w1", "w2"), listOf("w1", "w2", "w3", "w4")), houses.map { it.windows })
        // Houses reuse the landscape's own context rather than one of their own.
        assertSame(context, houses[0].context)
    }
}

/*
 * Renders a water layer over a sea landscape and checks that stronger wind raises one of its
 * parameters. A landscape from an inline manifest with an ocean water section is opened into a
 * nest on an 800x600 renderer, then its model and sky are sized by hand. The layer is added to the
 * stage and rendered once to prove it draws. It is then refreshed after the wind speed changes.
 */
package water

import android.app.Application
import android.os.Looper
import gl.GlDevice
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeReflection
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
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
class WaterLayerTest {
    @get:Rule
    val local = LocalServerRule()

    private class SeaLandscape : Landscape() {
        override fun doInit() {
            setModel(LandscapeView(this))
        }
    }

    @Test
    fun wavesRiseWithTheWind() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        renderer.setSize(800, 600)
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "sea"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Sea", "views": [{"id": "main",
            "water": {"type": "ocean", "color": "3a6f8f", "horizonLevel": 300}}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val built = SeaLandscape()
        // The builder returns this one instance, so the test keeps a handle on the opened
        // landscape.
        context.getLandscapeRegistry().putBuilder(id) { built }
        OpenLandscapeTask(LandscapeNest(context), id).start()
        shadowOf(Looper.getMainLooper()).idle()
        // Sized by hand to match the renderer, after the open task's work has run.
        built.model.setWidth(800)
        built.model.setHeight(600)
        built.model.skyRenderer.setSize(800f, 600f)

        val layer = WaterLayer(built.model)
        layer.iceEnabled = false
        layer.reflection = LandscapeReflection(context)
        renderer.stage.addChild(layer)
        // GlDevice.drawCount is a running total, so the test compares before and after instead of
        // expecting an exact number.
        val draws = GlDevice.drawCount
        // A 4x4 identity matrix, so the layer is drawn untransformed.
        layer.render(renderer, floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
        assertTrue(GlDevice.drawCount > draws)

        // Third value of params2 with no wind set; refresh is called after the speed is set to 15
        // so the layer takes up the change.
        val calm = layer.params2[2]
        context.weather.wind.speed.value = 15f
        layer.refresh()
        assertTrue(layer.params2[2] > calm)
    }
}

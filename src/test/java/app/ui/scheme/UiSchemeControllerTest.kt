/*
 * Opens a minimal native landscape in a LandscapeNest and starts a UiSchemeController on the
 * stage's uiManager. It then checks the text colour, the text alpha and the background colour and
 * alpha that the controller sets for a clear sky at the test location's moment. The landscape info
 * is stored with a one-view manifest, and the registry builds a PlainLandscape for that id, so
 * OpenLandscapeTask can open it once the main looper idles.
 */
package app.ui.scheme

import android.app.Application
import android.os.Looper
import core.AppHolder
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
class UiSchemeControllerTest {
    /**
     * A Landscape whose doInit only sets a bare LandscapeView as its model.
     */
    private class PlainLandscape : Landscape() {
        override fun doInit() {
            setModel(LandscapeView(this))
        }
    }

    @Test
    fun clearSkyAtSunsetDimsTheDaySchemeOverTheSkyColour() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // A native id, so the landscape comes from the registry's builder.
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "plain"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Plain", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(renderer, momentModel, 1f)
        // The registry builds a PlainLandscape whenever this id is opened.
        context.getLandscapeRegistry().putBuilder(id) { PlainLandscape() }
        val nest = LandscapeNest(context)
        OpenLandscapeTask(nest, id).start()
        // Lets the open task run to its end.
        shadowOf(Looper.getMainLooper()).idle()
        // The clouds are set before the controller starts listening.
        momentModel.weather.sky.clouds.value = "clear"
        val uiManager = renderer.stage.uiManager

        UiSchemeController(uiManager, nest).startListening()

        // The sun is on the horizon: 9 degrees into the dusk band of 16, so the text alpha is
        // 1 - 0.4 * 9/16 and the clear sky's 0.45 background alpha keeps 1 - 0.6 * 9/16, plus 0.1.
        assertEquals(0xFFFFFF, uiManager.getIntProperty("color"))
        // 1 − 0.4 × 9/16 = 1 − 0.225 = 0.775.
        assertEquals(0.775f, uiManager.getFloatProperty("alpha"), 1e-5f)
        // 0.45 × (1 − 0.6 × 9/16) + 0.1 = 0.45 × 0.6625 + 0.1 = 0.398125.
        assertEquals(0.398125f, uiManager.getFloatProperty("backgroundAlpha"), 1e-5f)
        // The background takes the sky's blue near the top, not the warm horizon.
        val background = uiManager.getIntProperty("backgroundColor")
        // Compares the blue byte, the low 8 bits, with the red byte, bits 16–23; the infix and and
        // shr bind tighter than >.
        assertTrue(background and 0xFF > background shr 16 and 0xFF)
    }
}

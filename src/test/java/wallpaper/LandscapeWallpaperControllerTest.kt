/*
 * Checks that the wallpaper's landscape pans with the home screen's page offset and stops panning
 * once the position setting is fixed. The test builds a landscape from an inline manifest whose
 * single view is twice as wide as its orientation's frame, opens it into a nest and sizes it to a
 * portrait screen. It then hands the landscape to a controller bound to a real wallpaper engine.
 * Attaching also passes the landscape's colors to the engine.
 */
package wallpaper

import android.app.Application
import android.app.WallpaperColors
import android.graphics.Color
import android.os.Looper
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import settings.WallpaperSettings
import yo.lib.gl.AppGlSurface
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.Options
import yo.wallpaper.Wallpaper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeWallpaperControllerTest {
    @Test
    fun landscapeFollowsTheHomeScreenScrollUnlessItsPositionIsFixed() {
        // The app's host makes the options before any landscape attaches.
        YoModel.options = Options()
        val renderer = MpPixiRenderer("test", AppGlSurface.StageFactory())
        // The same id keys the info entry, the registry builder and the open task.
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "wide"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Wide", "orientations": {"1": {"pivotX": 1000, "pivotY": 800, "width": 1000, "height": 800}},
            "views": [{"id": "main", "width": 2000, "height": 800}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            // The value is dropped; only reading defaultView matters here.
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        // Any landscape opened under this id is an empty Landscape whose model is a plain
        // LandscapeView.
        context.getLandscapeRegistry().putBuilder(id) {
            object : Landscape() {
                override fun doInit() = setModel(LandscapeView(this))
            }
        }
        val nest = LandscapeNest(context)
        OpenLandscapeTask(nest, id).start()
        // Runs the work the open task posted on the main looper before the nest's landscape is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // A 500 px wide portrait screen shows the 1000 px wide middle, so it pans 250 either way.
        nest.landscape.setViewSize(500, 1000)
        nest.landscape.model.compute()

        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        // An xOffset of 1 with a step of 0.5 is the last of three home pages; the pixel offsets
        // stay 0.
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0)
        // Settings are global, so both flags changed here are reset at the end of the test.
        WallpaperSettings.setCentered(true)
        val controller = LandscapeWallpaperController(engine, nest, context)
        val colors = WallpaperColors(Color.valueOf(Color.BLUE), null, null)
        // Set before attach and checked by identity below: the engine must hand back this same
        // object.
        nest.landscape.taskQueue.colors = colors
        controller.attach(nest.landscape)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(colors, engine.onComputeColors())
        val pan = nest.landscape.model.transform.pan.values
        // The rightmost home page shows the picture's right edge.
        assertEquals(-250f, pan[0], 1f)
        // With the position fixed, an offset of 0, which without the flag would show the left
        // page, leaves the pan at the middle, 0.
        WallpaperSettings.setFixPosition(true)
        controller.setOffset(0f)
        assertEquals(0f, nest.landscape.model.transform.pan.values[0], 1f)
        WallpaperSettings.setCentered(false)
        WallpaperSettings.setFixPosition(false)
    }
}

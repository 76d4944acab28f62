package app.photo

import android.app.Application
import android.os.Looper
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.Options

/** A photo landscape of the showcase, opened from the landscape server as the organizer's choice is. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServedPhotoLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aShowcaseLandscapeWithEffectsShowsItsNightViewAtNight() {
        YoModelHelper.initNetworking()
        YoModel.options = Options()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The moment has no place: the sun stands on the horizon, which is night for a photo.
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.registerUrlBuilder { PhotoLandscape(it) }
        val nest = LandscapeNest(context)
        val task = OpenLandscapeTask(nest, LandscapeServer.resolvePhotoLandscapeId("201"))
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess)
        assertEquals("view.night", (nest.landscape.model as PhotoLandscapeView).name)
        val main = checkNotNull(nest.landscape.landscapeInfoOrNull).manifest.defaultView
        assertNotNull(main.depthInfo)
        assertNotNull(main.parallaxInfo)
        assertNotNull(main.water)
    }
}

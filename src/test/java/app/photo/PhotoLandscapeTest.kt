package app.photo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import core.AppHolder
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun openedPhotoLandscapeShowsItsPhoto() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.options = Options()
        // What the GL driver reports once a surface exists; there is no GL context here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val dir = folder.newFolder("photo")
        File(dir, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main", "width": 800, "height": 600, "horizonLevel": 300}]}""")
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.rgb(40, 120, 40))
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }

        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.registerUrlBuilder { PhotoLandscape(it) }
        val nest = LandscapeNest(context)
        val task = OpenLandscapeTask(nest, "file://" + dir.absolutePath)
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertTrue(task.isSuccess)
        val landscape = nest.landscape as PhotoLandscape
        // The photo's view replaced the loading view and took the photo's size and pixels.
        val view = landscape.model as PhotoLandscapeView
        assertEquals(8, view.landscapeWidth)
        assertEquals(8, view.height2)
        val pixels = checkNotNull(checkNotNull(view.getBaseContainer()).sourceBitmap?.getPixels())
        val p = (4 * 8 + 3) * 4
        assertTrue((pixels[p + 1].toInt() and 0xff) > 100 && (pixels[p].toInt() and 0xff) < 80)
    }
}

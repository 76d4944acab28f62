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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import wallpaper.LandscapeWallpaperController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.wallpaper.Wallpaper
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeTransform
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Runs the work left posted on the main looper, so the main deferrer is not left marked scheduled. */
    @After
    fun runPosted() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A nest with the photo landscape of an 8x8 green photo opened in it; [moreViews] are added to
     * the manifest's views, each with the same photo.
     */
    private fun openLandscape(moreViews: String = "", photoHeight: Int = 8): LandscapeNest {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.options = Options()
        // What the GL driver reports once a surface exists; there is no GL context here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val dir = folder.newFolder("photo")
        File(dir, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main", "width": 800, "height": 600, "horizonLevel": 300}$moreViews]}""")
        val photo = Bitmap.createBitmap(8, photoHeight, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.rgb(40, 120, 40))
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        File(dir, "photo.jpg").copyTo(File(dir, "night_photo.jpg"))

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
        return nest
    }

    /**
     * A landscape made from a photo, its manifest without the picture's size, opened on an
     * 800x600 screen, where its 400x300 photo is read only after the open's 2 s preload has
     * timed out and the landscape shows (the photo file is a pipe the test writes then), with
     * the view the user [saved] for the screen's orientation; the view once the photo has come
     * and the landscape's entry has run out.
     */
    private fun openWithThePhotoLate(saved: LandscapeTransform? = null): PhotoLandscapeView {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        YoModel.options = Options()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val dir = folder.newFolder("photo")
        File(dir, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main", "horizonLevel": 150}]}""")
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pipe = File(dir, "photo.jpg")
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        if (saved != null) LandscapeInfoCollection.put(LandscapeInfo("file://" + dir.absolutePath).also { it.getOrientationInfo(2).transform = saved })

        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val shared = (renderer.stage as LandscapeStage).textureRepo.loadTask
        shared.start()
        while (!shared.isFinished) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.registerUrlBuilder { PhotoLandscape(it) }
        val nest = LandscapeNest(context)
        renderer.setSize(800, 600)
        nest.setSize(800f, 600f)
        renderer.stage.addChild(nest)
        val task = OpenLandscapeTask(nest, "file://" + dir.absolutePath)
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        thread(isDaemon = true) { pipe.writeBytes(photo.toByteArray()) }
        val view = nest.landscape.model as PhotoLandscapeView
        for (i in 0 until 100) {
            if (view.getBaseContainer() != null) break
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        for (time in 1000L..4000L step 100L) renderer.renderFrame(time)
        return view
    }

    @Test
    fun openedPhotoLandscapeShowsItsPhoto() {
        val landscape = openLandscape().landscape as PhotoLandscape
        // The photo's view replaced the loading view and took the photo's size and pixels.
        val view = landscape.model as PhotoLandscapeView
        assertEquals(8, view.landscapeWidth)
        assertEquals(8, view.height2)
        val pixels = checkNotNull(checkNotNull(view.getBaseContainer()).sourceBitmap?.getPixels())
        val p = (4 * 8 + 3) * 4
        assertTrue((pixels[p + 1].toInt() and 0xff) > 100 && (pixels[p].toInt() and 0xff) < 80)
    }

    @Test
    fun wallpaperTakesItsColoursFromThePhotoOfItsLandscape() {
        val nest = openLandscape()
        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        LandscapeWallpaperController(engine, nest, nest.context).attach(nest.landscape)
        shadowOf(Looper.getMainLooper()).idle()
        // The system themes itself after the green of the photo.
        val primary = checkNotNull(engine.onComputeColors()).primaryColor
        assertTrue(primary.green() > 0.4f && primary.red() < 0.25f && primary.blue() < 0.25f)
    }

    @Test
    fun photoOnStageIsNotLoadedAgainOnTheNextFrame() {
        val nest = openLandscape()
        val view = nest.landscape.model as PhotoLandscapeView
        val photo = checkNotNull(view.getBaseContainer())
        // With the stage's shared art loaded, the nest on stage attaches the landscape; then the
        // renderer draws a frame.
        val renderer = nest.context.renderer
        val shared = (renderer.stage as LandscapeStage).textureRepo.loadTask
        shared.start()
        while (!shared.isFinished) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        renderer.setSize(800, 600)
        nest.setSize(800f, 600f)
        renderer.stage.addChild(nest)
        shadowOf(Looper.getMainLooper()).idle()
        renderer.onSurfaceReady()
        renderer.renderFrame(1000)
        // The photo the preload loaded stays, and no second load starts.
        assertSame(photo, view.getBaseContainer())
        assertNull(view.getPhotoLoadTask())
    }

    @Test
    fun nightViewIsShownAtNight() {
        // The moment has no place: the sun stands on the horizon, below the 1.5 degrees under
        // which a photo's night view is shown.
        val nest = openLandscape(""", {"id": "night", "width": 800, "height": 600, "isNight": true}""")
        assertEquals("view.night", (nest.landscape.model as PhotoLandscapeView).name)
    }

    /**
     * A photo 8 wide and 16 high, turned back a quarter (270 degrees), lands on the screen: it
     * moves down by its width.
     */
    @Test
    fun aPhotoTurnedBackAQuarterMovesDownByItsWidth() {
        val nest = openLandscape(""", {"id": "night", "width": 800, "height": 600, "isNight": true, "rotation": 270}""", 16)
        val view = nest.landscape.model as PhotoLandscapeView
        val content = PhotoLandscapeView::class.java.getDeclaredField("myContent").apply { isAccessible = true }.get(view) as DisplayContainer
        assertEquals(checkNotNull(view.getBaseContainer()).width.toFloat(), content.y, 0.01f)
    }

    /**
     * A photo read after its landscape shows fits the screen: 400 pixels wide on an 800 pixel
     * screen, scale 2.
     */
    @Test
    fun aPhotoComingAfterItsLandscapeShowsFitsTheScreen() {
        val view = openWithThePhotoLate()
        assertEquals(2f, view.transform.scale, 0.01f)
        assertEquals(0f, view.transform.pan.values[0], 0.01f)
    }

    /**
     * The view the user saved for a landscape made from a photo (zoomed to 3 and moved 100
     * pixels) is the one shown when its photo comes after the landscape shows, and stays saved.
     */
    @Test
    fun theSavedViewIsShownWhenThePhotoComesAfterItsLandscapeShows() {
        val saved = LandscapeTransform().apply { scale = 3f; pan.values[0] = -100f }
        val view = openWithThePhotoLate(saved)
        assertEquals(3f, view.transform.scale, 0.01f)
        assertEquals(-100f, view.transform.pan.values[0], 0.01f)
        assertEquals(3f, checkNotNull(view.landscapeViewInfo.landscapeInfo.getMainInfo().getOrientationInfo(2).transform).scale, 0.01f)
    }
}

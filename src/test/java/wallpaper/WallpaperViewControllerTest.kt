/*
 * Lays a landscape out inside a real wallpaper engine and checks the resulting geometry. The
 * helper wires a minimal skin, a tiny UI atlas and fonts onto the engine's stage, and drives the
 * GL renderer by hand at 500x1000 with its thread controller stopped. It hides the weather,
 * registers a landscape builder, loads the stage textures and the landscape together, then
 * attaches and opens the landscape and forces one layout pass. One test checks the picture, its
 * clip and the mirror below it; the other checks that a view still waiting for its photo gets the
 * full height too.
 */
package wallpaper

import android.app.Application
import android.app.WallpaperColors
import android.graphics.Color
import android.os.Looper
import app.ui.button.SkinManager
import core.AppHolder
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeFactory
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import mirror.Mirror
import rb.LoadingView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import render.AndroidPixiRenderer
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import settings.WallpaperSettings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.Options
import yo.wallpaper.Wallpaper
import java.io.StringReader
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WallpaperViewControllerTest {
    /**
     * Set by layOut, which every test calls first; destroyEngine relies on that.
     */
    private lateinit var engine: Wallpaper.WallpaperEngine

    @After
    fun destroyEngine() {
        // Undoes the setVisible(false) in layOut, since settings outlive the test.
        WallpaperSettings.weather.setVisible(true)
        engine.onDestroy()
    }

    /**
     * An engine on a 500x1000 stage showing a landscape whose first view [view] makes; the view laid out.
     */
    private fun layOut(view: (Landscape) -> LandscapeView): LandscapeNest {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The app's host makes the options before any landscape attaches.
        YoModel.options = Options()
        engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        val stage = engine.wallpaperView.stage as LandscapeStage
        // A skin manager whose buildSkin does nothing serves as root control and supplies the
        // medium font.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also { it.mediumFontStyle = FontStyle("sans-serif", 12) }
        // A 16x8 texture holding two 8x8 regions, reload at x 0 and reserved at x 8.
        val texture = MpTexture("ui", stage.renderer.textureManager, 16, 8, 4, 0, 0)
        stage.renderer.textureManager.registerTexture(texture)
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader(
            """<TextureAtlas><SubTexture name="reserved" x="8" y="0" width="8" height="8"/><SubTexture name="reload" x="0" y="0" width="8" height="8"/></TextureAtlas>""")), 0)
        stage.renderer.fontManager.setTexture(stage.uiAtlas)
        // The render thread is the test's main thread: work posted to it runs at once.
        val renderer = stage.renderer as AndroidPixiRenderer
        renderer.onSurfaceCreated(null, null)
        renderer.threadController.stop(true)
        // The surface, and so the stage, is 500 wide by 1000 high; the nest sizes checked below
        // come from this.
        renderer.onSurfaceChanged(null, 500, 1000)
        WallpaperSettings.weather.setVisible(false)
        // setupStage runs only after the weather has been hidden.
        engine.setupStage()
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "mirrored"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Mirrored", "views": [{"id": "main", "width": 500, "height": 800}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        // Every landscape built under this id gets blue wallpaper colors before it is returned.
        engine.landscapeContext.getLandscapeRegistry().putBuilder(id) {
            object : Landscape() {
                override fun doInit() = setModel(view(this))
            }.also { it.taskQueue.colors = WallpaperColors(Color.valueOf(Color.BLUE), null, null) }
        }
        // Sets the private static maxTextureSize to 4096 through reflection.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val textures = stage.textureRepo.loadTask
        textures.start()
        val load = LandscapeFactory.create(engine.landscapeContext, id)
        load.start()
        // Polls both tasks until each finishes, advancing the main looper 100 ms per turn and
        // sleeping 10 ms so other threads can progress; there is no timeout, so a task that never
        // finishes hangs the test.
        while (!textures.isFinished || !load.isFinished) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        val view = engine.wallpaperView.viewController
        // The loaded landscape goes to the view controller first; its nest is then opened on the
        // same id.
        view.attachLandscape(load.landscape)
        val nest = view.landscapeController.nest
        OpenLandscapeTask(nest, id).start()
        shadowOf(Looper.getMainLooper()).idle()
        // invalidate then validate forces one layout pass before the checks.
        view.invalidate()
        view.validate()
        return nest
    }

    @Test
    fun engineLaysTheLandscapeOverTheScreenWithItsMirrorBelow() {
        val nest = layOut { LandscapeView(it) }
        // The nest fills the 500x1000 surface.
        assertEquals(500f, nest.width)
        assertEquals(1000f, nest.height)
        val mainPage = checkNotNull(nest.parent)
        val mirror = mainPage.children.filterIsInstance<Mirror>().single()
        assertTrue(WallpaperSettings.fullScreen.isEnabled)
        // The picture is shown to its bottom, the mirror hangs below it and the page moves up by
        // the mirror's height.
        val picture = checkNotNull(nest.landscape.model.horizonPart.dob)
        // Bottom of the picture in nest space: its y plus the landscape's height2 scaled like the
        // picture.
        val bottom = picture.y + nest.landscape.model.height2 * picture.scale
        assertEquals(bottom, checkNotNull(nest.clipRect).height, 1f)
        assertEquals(bottom, mirror.y, 1f)
        assertEquals(-mirror.height, mainPage.y)
    }

    @Test
    fun engineLaysOutAPhotoLandscapeWhosePhotoStillLoads() {
        // A LoadingView stands in the place of a photo view still waiting for its photo; layout
        // must still give the nest the full 1000 px height.
        val nest = layOut { LoadingView(it) }
        assertEquals(1000f, nest.height)
    }
}

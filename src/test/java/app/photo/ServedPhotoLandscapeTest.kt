/*
 * Opens photo landscapes served by the local server under Robolectric and checks what they show:
 * the night or main view by time of day, the photo's mask alpha, water, parallax, and a Retry
 * after a failed photo. Most tests build their scene through openAtNoonInDublin. It loads and
 * selects the location, builds a renderer with a LandscapeStage, loads the stage's texture repo,
 * then sizes, attaches and readies the nest, and opens the landscape only after the moment is set
 * to noon. Frames are driven by hand: renderFrame with a rising time, then idling the main looper
 * so posted work runs. Private fields of PhotoLandscapeView, PhotoSprite and WaterLayer are read
 * by reflection. Options and switches are shared static state, so tests that turn one off turn it
 * back on at the end.
 */
package app.photo

import android.app.Application
import android.os.Looper
import app.download.OkHttpUtil
import app.landscape.ui.LandscapeViewItem
import common.Bundle2
import landscape.card.CalreNoViewModel
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import settings.WallpaperSettings
import wallpaper.LandscapeWallpaperController
import yo.lib.mp.model.options.GeneralOptions
import yo.wallpaper.Wallpaper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import time.TimeUtils
import yo.lib.mp.model.options.Options
import water.WaterLayer
import java.io.File

/** A photo landscape of the showcase, opened from the landscape server as the organizer's choice is. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServedPhotoLandscapeTest {
    /**
     * local.run runs the tasks whose results the next lines need, and local.server.failingPaths
     * makes chosen paths fail.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * Opens landscape 201 with a moment whose location is never selected. The nest is not sized or
     * attached and the texture repo is not loaded, and the task is started and polled rather than
     * run through the rule.
     */
    @Test
    fun aShowcaseLandscapeWithEffectsShowsItsNightViewAtNight() {
        YoModelHelper.initNetworking()
        YoModel.options = Options()
        // Sets the static field through reflection (setInt with a null receiver), so texture code
        // sees a limit of 4096 under Robolectric.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        // The factory makes renderer.stage a LandscapeStage, which later code casts it to.
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The moment has no place: the sun stands on the horizon, which is night for a photo.
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        // Ids opened through this context build a PhotoLandscape from the builder's argument.
        context.registerUrlBuilder { PhotoLandscape(it) }
        val nest = LandscapeNest(context)
        val task = OpenLandscapeTask(nest, LandscapeServer.resolvePhotoLandscapeId("201"))
        task.start()
        // Polls for up to 10 s of wall time. Each pass idles the main looper so posted callbacks
        // run, then sleeps 10 ms so work off the main thread can move on. If the deadline passes,
        // the isSuccess assert below fails the test.
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess)
        // The cast throws, failing the test, if the model is not a PhotoLandscapeView.
        assertEquals("view.night", (nest.landscape.model as PhotoLandscapeView).name)
        // The manifest's default view is checked for depth, parallax and water info, not the night
        // view that is shown.
        val main = checkNotNull(nest.landscape.landscapeInfoOrNull).manifest.defaultView
        assertNotNull(main.depthInfo)
        assertNotNull(main.parallaxInfo)
        assertNotNull(main.water)
    }

    /** Landscape 201 opened at noon in Dublin on a stage whose surface is ready. */
    private class Scene(val renderer: MpPixiRenderer, val momentModel: MomentModel, val nest: LandscapeNest) {
        /**
         * Frame time in ms for renderFrame. Scene.at adds 16 per frame, so frames across several
         * at calls keep moving forward.
         */
        var time = 1000L
    }

    private fun openAtNoonInDublin(landscapeId: String = LandscapeServer.resolvePhotoLandscapeId("201")): Scene {
        YoModelHelper.initNetworking()
        YoModel.options = Options()
        YoModel.locationManager.start()
        // The location info for this id is loaded before select below uses it.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2964574").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:2964574")
        // Runs whatever select posted to the main looper before the MomentModel is made.
        shadowOf(Looper.getMainLooper()).idle()
        val momentModel = MomentModel(location, "test")
        momentModel.astro.isEnabled = true
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, momentModel, 1f)
        context.registerUrlBuilder { PhotoLandscape(it) }
        // The texture repo's load task runs to its end before the nest and the landscape exist;
        // the cast relies on the factory above.
        local.run((renderer.stage as LandscapeStage).textureRepo.loadTask)
        val nest = LandscapeNest(context)
        // Renderer and nest get the same 800x600 size; the nest then goes on the stage and the
        // surface is marked ready, so frames can draw.
        renderer.setSize(800, 600)
        nest.setSize(800f, 600f)
        renderer.stage.addChild(nest)
        renderer.onSurfaceReady()
        // Noon GMT. astro.apply() then works from that moment.
        momentModel.moment.gmt = TimeUtils.toMillis(2024, 4, 16, 12, 0, 0)
        momentModel.astro.apply()
        // Opened last, with the clock already at noon, so the first view shown is view.default.
        local.run(OpenLandscapeTask(nest, landscapeId))
        return Scene(renderer, momentModel, nest)
    }

    /** The server's landscape file of 201, downloaded and opened, shows its main view with its mask, depth and parallax. */
    @Test
    fun theServedLandscapeFileKeepsItsMaskDepthAndParallax() {
        YoModelHelper.initNetworking()
        // The served landscape file is fetched and written to the app's cache dir as 201.yla.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "201.yla")
        val request = Request.Builder().url(LandscapeServer.resolvePhotoFileUrl("201", "landscape.yla")).build()
        // A synchronous call; checkNotNull fails the test on a missing body, and use closes the
        // response.
        OkHttpUtil.createClientBuilder(false).build().newCall(request).execute().use { file.writeBytes(checkNotNull(it.body).bytes()) }
        val view = openAtNoonInDublin("file://" + file.path).nest.landscape.model as PhotoLandscapeView
        assertEquals("view.default", view.name)
        // Land and sky sprites must exist; both are private fields read by reflection.
        assertNotNull(PhotoLandscapeView::class.java.getDeclaredField("myLandSprite").apply { isAccessible = true }.get(view))
        assertNotNull(PhotoLandscapeView::class.java.getDeclaredField("mySkySprite").apply { isAccessible = true }.get(view))
        val sprite = PhotoLandscapeView::class.java.getDeclaredField("myParallaxSprite").apply { isAccessible = true }.get(view)
        // The parallax sprite's texture holds the decoded photo as sourceBitmap.
        val photo = checkNotNull((PhotoSprite::class.java.getDeclaredField("texture").apply { isAccessible = true }.get(sprite) as MpTexture).sourceBitmap)
        // The index is (row * width + column) * 4 + 3, the fourth byte of a 4-byte pixel. For row
        // 10, column 200 of the 400-wide picture, that is (4000 + 200) * 4 + 3 = 16803. The and
        // 0xff reads the signed byte as 0..255.
        assertEquals(0, checkNotNull(photo.getPixels())[(10 * photo.width + 200) * 4 + 3].toInt() and 0xff)
    }

    @Test
    fun theServedRiverIsWaterTheAppKnows() {
        // Each checkNotNull fails the test if the landscape info or the default view's water is
        // missing.
        val water = checkNotNull(checkNotNull(openAtNoonInDublin().nest.landscape.landscapeInfoOrNull).manifest.defaultView.water)
        // A river is near water flowing one way: it shows and its waves run.
        assertTrue(water.opacity > 0f)
        assertTrue(water.waterSpeed > 0f)
    }

    @Test
    fun theServedPhotoKeepsItsGroundAndLetsTheSkyThrough() {
        val view = openAtNoonInDublin().nest.landscape.model as PhotoLandscapeView
        val sprite = PhotoLandscapeView::class.java.getDeclaredField("myParallaxSprite").apply { isAccessible = true }.get(view)
        val texture = PhotoSprite::class.java.getDeclaredField("texture").apply { isAccessible = true }.get(sprite) as MpTexture
        val photo = checkNotNull(texture.sourceBitmap)
        // 4 bytes per pixel; each check reads the fourth byte after and 0xff, so 255 is not read
        // as -1.
        val pixels = checkNotNull(photo.getPixels())
        // The picture is 400x300: its top rows are sky, its bottom rows ground.
        assertEquals(0, pixels[(10 * photo.width + 200) * 4 + 3].toInt() and 0xff)
        // Row 290, column 200: (290 * 400 + 200) * 4 + 3 = 464803 must be fully opaque.
        assertEquals(255, pixels[(290 * photo.width + 200) * 4 + 3].toInt() and 0xff)
    }

    /** Dublin at the given hour GMT, then frames until the landscape shows the view named. */
    private fun Scene.at(hour: Int, name: String) {
        momentModel.moment.gmt = TimeUtils.toMillis(2024, 4, 16, hour, 0, 0)
        // The moment is flagged as changed in the delta before apply() passes the change on.
        momentModel.requestDelta().moment = true
        momentModel.apply()
        // Up to 500 frames, each 16 ms later in frame time with a 5 ms sleep and an idle looper,
        // stopping as soon as the named view is shown. The assert after the loop fails if 500 were
        // not enough.
        for (i in 0 until 500) {
            renderer.renderFrame(time)
            time += 16
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            // The safe cast gives null when the model is not a PhotoLandscapeView, so the loop
            // goes on instead of throwing.
            if ((nest.landscape.model as? PhotoLandscapeView)?.name == name) break
        }
        assertEquals(name, (nest.landscape.model as PhotoLandscapeView).name)
    }

    /** Once faded in, the photo shows its own pixels in the landscape's light (white at noon). */
    @Test
    fun thePhotoFadedInShowsItsPixelsInTheLandscapesLight() {
        val scene = openAtNoonInDublin()
        // 40 frames with 20 ms sleeps give the fade-in wall time as well as frame time.
        for (i in 0 until 40) {
            scene.renderer.renderFrame(scene.time)
            scene.time += 16
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val view = scene.nest.landscape.model as PhotoLandscapeView
        val content = PhotoLandscapeView::class.java.getDeclaredField("myContent").apply { isAccessible = true }.get(view) as DisplayObject
        // The expected array is 1 in its first four slots and 0 in its last four, each within
        // 0.01.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f), content.colorTransform, 0.01f)
    }

    @Test
    fun theNightViewFadesInAt23AndTheMainViewIsBackAtNoon() {
        val scene = openAtNoonInDublin()
        // Right after opening at noon, the main view is shown.
        assertEquals("view.default", (scene.nest.landscape.model as PhotoLandscapeView).name)
        // At 23:00 the night view fades in to the end; at 12:00 the main view is back.
        scene.at(23, "view.night")
        // at keeps scene.time rising, so these frames follow those of the call above.
        scene.at(12, "view.default")
    }

    @Test
    fun theWaterMovesAsFramesAreDrawn() {
        val scene = openAtNoonInDublin()
        val renderer = scene.renderer
        val nest = scene.nest
        // Play is turned on so the frames advance the landscape.
        nest.landscape.setPlay(true)
        // elapsedTime is a private WaterLayer field read by reflection.
        val elapsedTime = WaterLayer::class.java.getDeclaredField("elapsedTime").apply { isAccessible = true }
        var water: WaterLayer? = null
        // Frames as the GL view draws them: the renderer's frame draws the water layer.
        for (i in 0 until 100) {
            // Frame times run 1000, 1016, … 2584 ms.
            renderer.renderFrame(1000L + i * 16)
            shadowOf(Looper.getMainLooper()).idle()
            // Looked up by name until found, then kept, as the layer may show up only after some
            // frames.
            water = water ?: nest.getChildByNameOrNullRecursive("waterLayer") as WaterLayer?
            Thread.sleep(10)
        }
        // checkNotNull fails if no waterLayer was ever found; its elapsed time must pass 0.1.
        assertTrue(elapsedTime.getFloat(checkNotNull(water)) > 0.1f)
    }

    /** Water turned off on the card of the landscape shown leaves its river at once. */
    @Test
    fun theCardsWaterSwitchTakesTheShownRiverAway() {
        val scene = openAtNoonInDublin()
        // 50 frames at times 1000 to 1784 ms; both calls reuse the same times.
        fun frames() {
            for (i in 0 until 50) {
                scene.renderer.renderFrame(1000L + i * 16)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
        frames()
        assertNotNull(scene.nest.getChildByNameOrNullRecursive("waterLayer"))
        // The card is created for the shown landscape's item and the home location, as passed in
        // its Bundle2.
        val card = CalreNoViewModel()
        val item = LandscapeViewItem("2", LandscapeServer.resolvePhotoLandscapeId("201"))
        card.onViewCreated(Bundle2(mapOf("item" to item.toJsonString(), "locationId" to "#home")))
        try {
            // Sets the property labelled Water to false; first throws if no such item exists.
            card.onPropertyChanged(card.getPropertyItems().first { it.label == "Water" }.index, false)
            frames()
            // After more frames, no layer named waterLayer is left in the nest.
            assertNull(scene.nest.getChildByNameOrNullRecursive("waterLayer"))
        } finally {
            // Runs even if an assert failed, so later tests find water in photo landscapes turned
            // back on.
            GeneralOptions.toShowWaterInPhotoLandscapes = true
        }
    }

    /** Water turned off on the card while the night view is shown is gone when the main view is back. */
    @Test
    fun theCardsWaterSwitchAtNightLeavesNoRiverForTheDay() {
        val scene = openAtNoonInDublin()
        // The night view is shown first, so the switch happens while it is up.
        scene.at(23, "view.night")
        val card = CalreNoViewModel()
        val item = LandscapeViewItem("2", LandscapeServer.resolvePhotoLandscapeId("201"))
        card.onViewCreated(Bundle2(mapOf("item" to item.toJsonString(), "locationId" to "#home")))
        try {
            card.onPropertyChanged(card.getPropertyItems().first { it.label == "Water" }.index, false)
            // The main view comes back after the switch and must have no river.
            scene.at(12, "view.default")
            assertNull(scene.nest.getChildByNameOrNullRecursive("waterLayer"))
        } finally {
            GeneralOptions.toShowWaterInPhotoLandscapes = true
        }
    }

    /** The live wallpaper follows its own parallax setting, not the app's. */
    @Test
    fun theWallpaperTakesItsOwnParallaxSetting() {
        val scene = openAtNoonInDublin()
        // The app's parallax is off and the wallpaper's is on, so the view can only be following
        // the wallpaper's setting.
        GeneralOptions.parallax.isEnabled = false
        WallpaperSettings.parallax.setEnabled(true)
        // A wallpaper engine from a Robolectric-created service; the controller is attached to the
        // shown landscape.
        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        LandscapeWallpaperController(engine, scene.nest, scene.nest.context).attach(scene.nest.landscape)
        for (i in 0 until 5) {
            scene.renderer.renderFrame(1000L + i * 16)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The app switch is turned back on before the field is read, with no frames in between.
        GeneralOptions.parallax.isEnabled = true
        val view = scene.nest.landscape.model as PhotoLandscapeView
        assertTrue(PhotoLandscapeView::class.java.getDeclaredField("myParallaxEnabled").apply { isAccessible = true }.getBoolean(view))
    }

    /** The running wallpaper stops the photo's parallax once its parallax setting is turned off. */
    @Test
    fun theRunningWallpaperTakesAChangedParallaxSetting() {
        val scene = openAtNoonInDublin()
        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        LandscapeWallpaperController(engine, scene.nest, scene.nest.context).attach(scene.nest.landscape)
        val parallax = PhotoLandscapeView::class.java.getDeclaredField("myParallaxEnabled").apply { isAccessible = true }
        val view = scene.nest.landscape.model as PhotoLandscapeView
        // Turns the wallpaper setting on, then off. After each, options are applied and five
        // frames run, and the private myParallaxEnabled must match it.
        for (on in listOf(true, false)) {
            WallpaperSettings.parallax.setEnabled(on)
            YoModel.options.apply()
            for (i in 0 until 5) {
                scene.renderer.renderFrame(1000L + i * 16)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(on, parallax.getBoolean(view))
        }
        // Leaves the wallpaper setting on for later tests.
        WallpaperSettings.parallax.setEnabled(true)
    }

    /**
     * The photo's parallax holds still while the screen is paused (the photo picked in the organizer,
     * a menu over it) and turns while it plays.
     */
    @Test
    fun theParallaxTurnsOnlyWhileTheScreenPlays() {
        val scene = openAtNoonInDublin()
        // Parallax is on in the context, so only play or pause decides whether the angle moves.
        scene.nest.context.isParallaxEnabled = true
        val view = scene.nest.landscape.model as PhotoLandscapeView
        val angle = PhotoLandscapeView::class.java.getDeclaredField("myCurrentAngle").apply { isAccessible = true }
        var time = 1000L
        // Five frames, each 16 ms after the last, then reads the private myCurrentAngle.
        fun frames(): Float {
            for (i in 0 until 5) {
                scene.renderer.renderFrame(time)
                time += 16
                shadowOf(Looper.getMainLooper()).idle()
            }
            return angle.getFloat(view)
        }
        // The first batch's angle is not compared.
        frames()
        val paused = frames()
        assertEquals(paused, frames())
        scene.nest.setPlay(true)
        // While playing, five more frames must change the angle.
        assertNotEquals(paused, frames())
        scene.nest.setPlay(false)
        // After pausing again, one batch gives the new still value and the next must equal it.
        val pausedAgain = frames()
        assertEquals(pausedAgain, frames())
    }

    /** A photo the server fails to send leaves the landscape's error up for Retry, which then shows the photo. */
    @Test
    fun aPhotoTheServerFailedIsLoadedByRetry() {
        YoModelHelper.initNetworking()
        YoModel.options = Options()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.registerUrlBuilder { PhotoLandscape(it) }
        val nest = LandscapeNest(context)
        // Requests for this photo path fail until the set is cleared below.
        local.server.failingPaths.add("/l/101/photo.jpg")
        OpenLandscapeTask(nest, LandscapeServer.resolvePhotoLandscapeId("101")).start()
        // The looper's clock moves on as the app's does, so the landscape's load timeout can end.
        fun idleUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10000
            while (!done() && System.currentTimeMillis() < deadline) {
                // Each pass moves the looper 100 ms on, and the 10 s wall-clock deadline bounds
                // the wait.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                Thread.sleep(10)
            }
        }
        // Waits for a PhotoLandscape in the nest whose content watcher holds an error.
        idleUntil { nest.landscape is PhotoLandscape && nest.landscape.contentWatcher.error != null }
        val landscape = nest.landscape
        assertNotNull(landscape.contentWatcher.error)
        // The photo is served again before Retry.
        local.server.failingPaths.clear()
        // The landscape panel's Retry
        landscape.flushPendingTasks(true, true)
        // Waits until the watcher stops running. The same landscape's model must then have its
        // parallax sprite.
        idleUntil { !landscape.contentWatcher.isRunning }
        assertNotNull(PhotoLandscapeView::class.java.getDeclaredField("myParallaxSprite").apply { isAccessible = true }.get(landscape.model))
    }
}

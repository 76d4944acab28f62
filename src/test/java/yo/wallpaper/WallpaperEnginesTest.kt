package yo.wallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.os.Looper
import androidx.work.WorkManager
import app.host3.Host
import landscape2.LandscapeStage
import landscape3.LandscapeView
import notifications.NotificationOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.GlCapabilities
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.host.worker.WeatherDownloadWorker
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * The system runs a preview engine of the wallpaper beside the one on the home screen; each
 * draws the home's landscape on its own surface and stage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class WallpaperEnginesTest {
    @get:Rule
    val local = LocalServerRule()

    private val engines = ArrayList<Wallpaper.WallpaperEngine>()

    @After
    fun destroyEngines() {
        engines.forEach { it.onDestroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startEngine(service: Wallpaper, preview: Boolean): Wallpaper.WallpaperEngine {
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        // The system attaches the engine (its preview flag) before onCreate.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val wrapper = unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper"))
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview)
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper)
        engines.add(engine)
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        return engine
    }

    /**
     * Runs the main looper's tasks one by one for [ms] of looper time: a task that throws fails the test.
     */
    private fun step(ms: Long, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            if (!looper.isIdle) looper.runOneTask() else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
                Thread.sleep(5)
            }
        }
    }

    private fun shown(engine: Wallpaper.WallpaperEngine) =
        runCatching { engine.wallpaperView.viewController.landscapeController.landscape }.getOrNull()

    /** The home wallpaper of a London home, its landscape shown. */
    private fun startLondonHomeEngine(): Wallpaper.WallpaperEngine {
        idleUntil { Host.isLoadFinished }
        YoModel.locationManager.setFixedHomeId("gn:2643743")
        YoModel.locationManager.apply()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val home = startEngine(Robolectric.buildService(Wallpaper::class.java).create().get(), false)
        step(60_000) { shown(home) != null }
        step(1_000) { false }
        return home
    }

    @Test
    fun homeAndPreviewEnginesShowTheHomeLandscapeSideBySide() {
        idleUntil { Host.isLoadFinished }
        val manager = YoModel.locationManager
        // London, whose landscape is a photo landscape downloaded from the server
        manager.setFixedHomeId("gn:2643743")
        manager.apply()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val home = startEngine(service, false)
        step(60_000) { shown(home) != null }
        val preview = startEngine(service, true)
        step(60_000) { shown(preview) != null }
        // Both keep running side by side while their landscapes finish loading and lay out.
        step(8_000) { false }
        assertTrue(preview.isPreview)
        for (engine in engines) {
            assertEquals(landscapeId, shown(engine)?.requiredInfo?.id)
            // Each stage has the UI atlas its own preload loaded.
            (engine.wallpaperView.stage as LandscapeStage).uiAtlas
            // The system themes itself after the landscape's photo.
            assertNotNull(engine.onComputeColors())
        }
        assertNotSame(shown(home), shown(preview))
    }

    @Test
    fun aVisibleEngineAnimatesAndPausesWhileHidden() {
        idleUntil { Host.isLoadFinished }
        YoModel.locationManager.setFixedHomeId("gn:2643743")
        YoModel.locationManager.apply()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val home = startEngine(service, false)
        step(60_000) { shown(home) != null }
        step(1_000) { false }
        assertTrue(checkNotNull(shown(home)).isPlay())
        home.onVisibilityChanged(false)
        step(300) { false }
        assertFalse(checkNotNull(shown(home)).isPlay())
        home.onVisibilityChanged(true)
        step(300) { false }
        assertTrue(checkNotNull(shown(home)).isPlay())
    }

    @Test
    fun theWallpaperFollowsAHomeChange() {
        idleUntil { Host.isLoadFinished }
        val manager = YoModel.locationManager
        manager.setFixedHomeId("gn:2643743")
        manager.apply()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val home = startEngine(Robolectric.buildService(Wallpaper::class.java).create().get(), false)
        step(60_000) { shown(home) != null }
        // The home changes once the wallpaper has subscribed its location listeners, a moment after its start.
        val bound = WallpaperController::class.java.getDeclaredField("locationBound").apply { isAccessible = true }
        step(30_000) { bound.getBoolean(home.controller) }
        // Tokyo
        manager.setFixedHomeId("gn:1850147")
        manager.apply()
        val tokyoLandscape = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        step(30_000) { shown(home)?.requiredInfo?.id == tokyoLandscape }
        assertEquals(tokyoLandscape, shown(home)?.requiredInfo?.id)
    }

    @Test
    fun scrollingTheHomeScreenPansTheLandscape() {
        val home = startLondonHomeEngine()
        // The landscape view's pan across its width: 0 its left edge, 1 its right edge.
        val panRatio = LandscapeView::class.java.getDeclaredField("xPanRatio").apply { isAccessible = true }
        for (offset in listOf(1f, 0.5f)) {
            home.onOffsetsChanged(offset, 0f, 0.25f, 0f, 0, 0)
            step(300) { false }
            assertEquals(offset, panRatio.getFloat(checkNotNull(shown(home)).model), 0.01f)
        }
    }

    @Test
    fun aWallpaperSetFromItsPreviewGetsItsHomesWeatherDownloads() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        // The status bar's temperature (the ongoing notification) is off: nothing else asks for the home's weather.
        NotificationOptions.setOngoingEnabled(false)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        YoModel.options.apply()
        shadowOf(Looper.getMainLooper()).idle()
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val works = WorkManager.getInstance(Host.context)
        fun homeDownloads() = works.getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName("gn:2643743", "current")).get()
            .filter { !it.state.isFinished }
        assertTrue(homeDownloads().isEmpty())
        val preview = startEngine(Robolectric.buildService(Wallpaper::class.java).create().get(), true)
        step(60_000) { shown(preview) != null }
        // "Set wallpaper": the system shows the app's wallpaper and ends the preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        WallpaperManager.getInstance(Host.context).setWallpaperComponent(ComponentName(Host.context, Wallpaper::class.java))
        engines.remove(preview)
        preview.onDestroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(homeDownloads().isNotEmpty())
    }

    @Test
    fun aWallpaperSetFromThePickerGetsItsHomesWeatherDownloads() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        // The ongoing notification is off: nothing else asks for the home's weather.
        NotificationOptions.setOngoingEnabled(false)
        Host.shared.ongoingNotificationService!!.onOptionsUpdated()
        YoModel.options.apply()
        shadowOf(Looper.getMainLooper()).idle()
        val works = WorkManager.getInstance(Host.context)
        fun homeDownloads() = works.getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName("gn:2643743", "current")).get()
            .filter { !it.state.isFinished }
        assertTrue(homeDownloads().isEmpty())
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        // The system's picker sets the app's wallpaper and creates its home engine.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        WallpaperManager.getInstance(Host.context).setWallpaperComponent(ComponentName(Host.context, Wallpaper::class.java))
        startEngine(Robolectric.buildService(Wallpaper::class.java).create().get(), false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(homeDownloads().isNotEmpty())
    }

    @Test
    fun aDestroyedEngineLetsItsLandscapeGo() {
        val home = startLondonHomeEngine()
        val landscape = checkNotNull(shown(home))
        // The user leaves the preview or sets another wallpaper: the system destroys the engine.
        engines.remove(home)
        home.onDestroy()
        step(1_000) { false }
        assertTrue(landscape.isDisposed)
    }

    @Test
    fun aRemovedWallpaperLoadsNoMoreWeather() {
        val home = startLondonHomeEngine()
        // The user sets another wallpaper: the system destroys the engine.
        engines.remove(home)
        home.onDestroy()
        step(1_000) { false }
        val requests = HashMap(local.server.weatherRequestCounts)
        val start = TimeUtils.now()
        try {
            // Four hours pass; the weather the engine showed expires on the way.
            for (minute in 5..240 step 5) {
                TimeUtils.setCurrentTime(start + minute * TimeUtils.MINUTE_MS)
                ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
                step(100) { false }
            }
        } finally {
            TimeUtils.setCurrentTime(0L)
        }
        assertEquals(requests, local.server.weatherRequestCounts)
    }
}

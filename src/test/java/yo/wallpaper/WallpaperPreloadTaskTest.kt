package yo.wallpaper

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.GlCapabilities
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * The wallpaper engine preloads the UI atlas, the home location and its landscape once its
 * surface is created, then shows that landscape in its view.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperPreloadTaskTest {
    @get:Rule
    val local = LocalServerRule()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Runs the main looper's tasks one by one, so the check sees each step.
     */
    private fun stepUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle) {
                looper.runOneTask()
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
                Thread.sleep(5)
            }
        }
    }

    @Test
    fun engineRunsThePreloadAndShowsTheLandscape() {
        idleUntil { Host.isLoadFinished }
        val manager = YoModel.locationManager
        manager.setFixedHomeId(checkNotNull(manager.resolveHomeId()))
        manager.apply()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        val engine = Robolectric.buildService(Wallpaper::class.java).create().get().onCreateEngine() as Wallpaper.WallpaperEngine
        // The system attaches the engine (its preview flag, false here) before onCreate.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        ReflectionHelpers.setField(engine, "mIWallpaperEngine",
            unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")))
        engine.onCreate(engine.surfaceHolder)
        // The render thread is the test's main thread: work posted to it runs at once.
        val renderer = engine.wallpaperView.renderer
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer.onSurfaceCreated(null, null)
        renderer.threadController.stop(true)
        renderer.onSurfaceChanged(null, 500, 1000)
        var landscapeShown = false
        stepUntil {
            landscapeShown = runCatching { engine.wallpaperView.viewController.landscapeController.landscape }.getOrNull() != null
            landscapeShown
        }
        assertTrue(landscapeShown)
        assertEquals(landscapeId, engine.wallpaperView.viewController.landscapeController.landscape?.requiredInfo?.id)
    }
}

/*
 * Starts a home wallpaper engine on a fresh install, with no home fixed, and checks that it gets
 * weather for the default home. The engine comes from Robolectric's service controller. A bare
 * engine wrapper is attached to it by reflection. The main looper then runs task by task until the
 * engine's moment model holds a temperature or 30 seconds of wall time pass.
 */
package yo.wallpaper

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.GlCapabilities
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * The wallpaper set before the app was ever opened: no home is fixed, and the wallpaper shows the
 * default home with its weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class WallpaperFirstStartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theWallpaperShowsTheWeatherOfTheDefaultHome() {
        idleUntil { Host.isLoadFinished }
        // Sets the static maximum texture size to 4096 by reflection before the engine's surface
        // is created, so the shadowed GL setup reports that limit to the engine.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val engine = Robolectric.buildService(Wallpaper::class.java).create().get().onCreateEngine() as Wallpaper.WallpaperEngine
        // The system attaches the engine (its preview flag, false here) before onCreate.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // allocateInstance builds the wrapper without running its constructor, so its preview
        // field keeps its default of false and the engine acts as the home wallpaper.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine",
            unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")))
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        fun temperature() = engine.glModel.momentModel.weather.temperature.value
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        // A NaN temperature means no weather has arrived yet. When the looper has no task, the
        // clock moves 5 ms so that delayed tasks come due. The thread also sleeps, which lets
        // background loads finish.
        while (temperature().isNaN() && System.currentTimeMillis() < end) {
            if (!looper.isIdle) looper.runOneTask() else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
                Thread.sleep(5)
            }
        }
        assertFalse(temperature().isNaN())
        engine.onDestroy()
    }
}

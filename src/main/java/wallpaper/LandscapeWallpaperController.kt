/*
 * Binds a landscape to the live wallpaper engine. It forwards the landscape's wallpaper colors to
 * the engine, turns the engine's horizontal scroll offset into the landscape's x pan ratio, and
 * counts play locks that pause the nest. Color updates come from the landscape's task queue. They
 * are subscribed when a landscape opens and removed when it is unset, and are applied to the
 * engine on the main thread. Option changes rerun the layout on the nest's thread.
 */
package wallpaper

import android.app.WallpaperColors
import android.os.Build
import config.ConfigSource
import core.HostTask
import core.Log
import core.Platform
import rs.lib.mp.event.Signal
import landscape3.Landscape
import landscape3.LandscapeController
import landscape3.LandscapeNest
import landscapecontext.LandscapeContext
import settings.WallpaperSettings
import yo.wallpaper.Wallpaper

class LandscapeWallpaperController(private val engine: Wallpaper.WallpaperEngine, host: LandscapeNest, context: LandscapeContext) : LandscapeController(host, context) {
    /**
     * Last scroll offset passed to setOffset, kept so updateLayout can run again after an options
     * change without a new offset.
     */
    private var offset: Float = 0F
    /**
     * Number of locks now held. The nest plays only when this is exactly zero, so each
     * acquirePlayLock must be paired with one releasePlayLock.
     */
    private var playLocks = 0

    override fun attach(landscape: Landscape) {
        super.attach(landscape)
        nest.setName("Wallpaper")
        // The nest plays while no lock holds it still.
        nest.setPlay(playLocks == 0)
    }

    override fun onLandscapeUnset(oldLandscape: Landscape) {
        // Removes the listener that onLandscapeOpening added, so color changes from the old
        // landscape stop reaching the engine.
        oldLandscape.taskQueue.onChange.remove(::onLandscapeWallpaperColorsChange)
    }

    override fun onLandscapeOpening(landscape: Landscape) {
        // The current colors are read and pushed once on the main thread, so the engine gets the
        // landscape's colors at opening and not only on later changes.
        val colors = landscape.taskQueue.colors
        landscape.taskQueue.onChange.add(::onLandscapeWallpaperColorsChange)
        Platform.mainThread().post { applyColorsOnEvent(colors) }
        // Applies the engine's current scroll offset at once, so the new landscape opens at the
        // right pan.
        setOffset(engine.xOffset)
    }

    /**
     * Passes the colors to the engine and notifies the system about the change.
     *
     * @param colors WallpaperColors
     */
    private fun applyColorsOnEvent(colors: WallpaperColors?) {
        // notifyColorsChanged is a platform call from API 27. On older devices the colors are not
        // passed on.
        if (Build.VERSION.SDK_INT >= 27) {
            engine.setColors(colors)
            Log.i("wallpaperColors changing...\n${colors}")
            engine.notifyColorsChanged()
        }
    }

    private fun onLandscapeWallpaperColorsChange(colors: WallpaperColors?) {
        // Change events may arrive off the main thread, so they are posted there before the engine
        // is touched.
        Platform.mainThread().post { applyColorsAsync(colors) }
    }

    /**
     * Passes the colors to the engine and notifies the system about the change.
     *
     * @param colors WallpaperColors
     */
    private fun applyColorsAsync(colors: WallpaperColors?) {
        if (Build.VERSION.SDK_INT >= 27) {
            engine.setColors(colors)
            Log.i("wallpaperColors changing...\n$colors")
            engine.notifyColorsChanged()
        }
    }

    private fun updateLayout() {
        val landscape = nest.landscape
        val info = landscape.requiredInfo
        val scale = landscape.model.stageScale

        // Pivot x is multiplied by stageScale and divided by contentWidth to give a ratio. For
        // example, pivot 600 at scale 2 with content width 2400 gives 0.5. With no orientation
        // info the ratio falls back to the middle.
        val orientation = info.manifest.getOrientationInfo(1)
        var pivotRatio: Float = if (orientation != null) {
            orientation.pivot.toArray()[0] * scale / landscape.model.contentWidth
        } else {
            .5F
        }

        // When centering is off, panning starts from the left edge instead of the pivot.
        if (!WallpaperSettings.isCentered()) {
            pivotRatio = 0F
        }

        val scrollOffset = if (!WallpaperSettings.isFixPosition()) offset else 0F
        // Maps offset 0..1 onto pivotRatio..1. With pivot 0.5 and offset 0.5, position is 0.5 +
        // 0.5 * 0.5 = 0.75. Offset 0 stays at the pivot, and a fixed position always does.
        val position = pivotRatio + scrollOffset * (1 - pivotRatio)

        // The pan is set only once the landscape is initialized, but a render is requested either
        // way.
        if (landscape.isInitialized) {
            landscape.model.setXPanRatio(position)
        }

        engine.surfaceView.requestRender()
    }

    fun setOffset(offset: Float) {
        this.offset = offset;
        updateLayout();
    }

    override fun getActiveLandscape(): ConfigSource {
        return engine.wallpaperModel.configSource
    }

    override fun beforeOptionsApply() {
        // The setting is read on the calling thread. It is then applied to the nest's context on
        // the nest's own thread, followed by a layout pass there.
        val wasPrelauncherItemsEnabled = WallpaperSettings.parallax.isEnabled
        nest.threadController.postRunnable(object : HostTask {
            override fun run() {
                nest.context.isParallaxEnabled = wasPrelauncherItemsEnabled;
                updateLayout();
            }
        })
    }

    /**
     * Holds the landscape still while any lock is taken.
     */
    fun acquirePlayLock() {
        playLocks++
        nest.setPlay(false)
    }

    fun releasePlayLock() {
        // Play resumes only when the last held lock is released.
        playLocks--
        if (playLocks == 0) nest.setPlay(true)
    }

    /**
     * Told when the user clicks the landscape's alarm clock.
     */
    val onAlarmClockClick = Signal()
}

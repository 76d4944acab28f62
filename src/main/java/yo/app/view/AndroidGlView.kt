package yo.app.view

import android.os.Build
import android.view.View
import android.view.WindowInsets
import app.ui.scheme.LandscapeGlView
import rs.lib.mp.pixi.MpPixiRenderer
import surface.MainSurfaceView
import window.AppWindow
import window.PreloadTask

/**
 * The window's GL view on Android: the stage is drawn by the renderer of [surfaceView].
 */
class AndroidGlView(win: AppWindow, val surfaceView: MainSurfaceView, clientItem: String) : LandscapeGlView(win, clientItem) {
    val contentView: View
        get() = surfaceView

    init {
        // The system bars and cutouts over the surface become the view's safe insets; the HUD
        // lays itself out again on the window's surface event.
        surfaceView.setOnApplyWindowInsetsListener { _, insets ->
            val bars = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            } else null
            @Suppress("DEPRECATION")
            val top = bars?.top ?: insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            val bottom = bars?.bottom ?: insets.systemWindowInsetBottom
            win.glThreadController.post {
                safeInsets.top = top.toFloat()
                safeInsets.bottom = bottom
                win.surfaceSizeEvent.dispatch()
            }
            insets
        }
    }

    override fun onPreload(preloadTask: PreloadTask) {
    }

    override fun onDispose() {
        surfaceView.dispose()
        surfaceView.renderer.dispose()
    }

    override fun createRenderer(): MpPixiRenderer = surfaceView.renderer
}

package yo.app.view

import android.view.View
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

    override fun onPreload(preloadTask: PreloadTask) {
    }

    override fun onDispose() {
        surfaceView.dispose()
    }

    override fun createRenderer(): MpPixiRenderer = surfaceView.renderer
}

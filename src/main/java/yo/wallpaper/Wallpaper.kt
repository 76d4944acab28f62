package yo.wallpaper

import android.app.WallpaperColors
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import render.AndroidPixiRenderer
import yo.lib.gl.AppGlSurface

/**
 * The live wallpaper service: each engine draws the landscape on the home screen's surface.
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : Engine() {
        /**
         * The home screen's scroll, 0 on its leftmost page and 1 on its rightmost.
         */
        var xOffset = 0f
            private set

        private var colors: WallpaperColors? = null

        val wallpaperModel = WallpaperModel()

        /**
         * The GL view that draws on this engine's surface.
         */
        val surfaceView: GLSurfaceView = EngineSurfaceView()

        fun setColors(colors: WallpaperColors?) {
            this.colors = colors
        }

        override fun onComputeColors(): WallpaperColors? = colors

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            this.xOffset = xOffset
        }

        private inner class EngineSurfaceView : GLSurfaceView(this@Wallpaper) {
            init {
                setEGLContextClientVersion(2)
                setRenderer(AndroidPixiRenderer("wallpaper", this, AppGlSurface.StageFactory()))
                renderMode = RENDERMODE_WHEN_DIRTY
            }

            override fun getHolder(): SurfaceHolder = surfaceHolder
        }
    }
}

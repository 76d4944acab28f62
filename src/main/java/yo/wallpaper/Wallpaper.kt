package yo.wallpaper

import android.app.WallpaperColors
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import landscapecontext.LandscapeContext
import render.AndroidPixiRenderer
import rs.lib.mp.pixi.Stage
import wallpaper.WallpaperViewController
import wallpapermodel.BackgroundModel
import window.LocationSession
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
        private val glSurface = EngineSurfaceView()
        val surfaceView: GLSurfaceView
            get() = glSurface

        /**
         * The location and moment the wallpaper shows.
         */
        val glModel by lazy { LocationSession("wallpaper") }

        val backgroundModel by lazy { BackgroundModel(glModel.momentModel) }

        lateinit var landscapeContext: LandscapeContext
            private set

        val wallpaperView = WallpaperView()

        /**
         * Puts the wallpaper's view on the stage, the stage's size, with the landscape's context.
         */
        fun setupStage() {
            val stage = wallpaperView.stage
            landscapeContext = LandscapeContext(glSurface.renderer, glModel.momentModel, stage.uiManager.scale)
            val view = WallpaperViewController(this)
            view.setSize(stage.width, stage.height)
            stage.onResize.add { view.setSize(stage.width, stage.height) }
            stage.addChild(view)
            wallpaperView.viewController = view
        }

        fun setColors(colors: WallpaperColors?) {
            this.colors = colors
        }

        override fun onComputeColors(): WallpaperColors? = colors

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            this.xOffset = xOffset
        }

        /**
         * The stage on the engine's surface and the view that lays the landscape out on it.
         */
        inner class WallpaperView {
            val stage: Stage
                get() = glSurface.renderer.stage

            lateinit var viewController: WallpaperViewController
        }

        private inner class EngineSurfaceView : GLSurfaceView(this@Wallpaper) {
            val renderer = AndroidPixiRenderer("wallpaper", this, AppGlSurface.StageFactory())

            init {
                setEGLContextClientVersion(2)
                setRenderer(renderer)
                renderMode = RENDERMODE_WHEN_DIRTY
            }

            override fun getHolder(): SurfaceHolder = surfaceHolder
        }
    }
}

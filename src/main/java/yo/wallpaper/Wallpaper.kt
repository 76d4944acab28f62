package yo.wallpaper

import android.Manifest
import android.app.WallpaperColors
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.host3.Host
import app.providers.ProviderRegistrar
import app.ui.skin.AppSkin
import app.sound.AndroidSoundManager
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import render.AndroidPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.thread.AbstractGLThreadController
import waitscreen.WaitScreenController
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

        var isDestroyed = false
            private set

        /**
         * True while the wallpaper is not shown.
         */
        var isPaused = false
            private set

        /**
         * Plays the landscape's sounds.
         */
        val soundManager = AndroidSoundManager(this@Wallpaper, "sound")

        val controller = WallpaperController(this)

        private val preloadTask = WallpaperPreloadTask(this)

        /**
         * The render thread's controller, there once the surface is created.
         */
        val glThreadController: AbstractGLThreadController
            get() = glSurface.renderer.threadController

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            controller.createRenderer()
            glSurface.renderer.runWhenReady { preloadTask.onGlSurfaceCreated() }
            preloadTask.start()
            Host.shared.sessionStartEvent.dispatch(null)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            glSurface.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            glSurface.surfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            glSurface.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            isPaused = !visible
            if (visible) controller.onResume2() else controller.onPause2()
        }

        override fun onDestroy() {
            isDestroyed = true
            if (preloadTask.isRunning) preloadTask.cancel()
            controller.dispose()
            // The engine's view, location and moment live on the GL thread, where setupStage made them.
            if (this::landscapeContext.isInitialized) glThreadController.post {
                glSurface.renderer.dispose()
                glModel.dispose()
            }
            soundManager.dispose()
            super.onDestroy()
            Host.shared.sessionEndEvent.dispatch(null)
        }

        /**
         * Dresses the stage in the app's skin, shows the preloaded landscape and hands the wallpaper over to its controller.
         */
        fun onLandscapeLoaded() {
            val stage = wallpaperView.stage as LandscapeStage
            stage.renderer.fontManager.setTexture(stage.uiAtlas)
            stage.hitTester.rootControl = AppSkin(stage.hitTester)
            wallpaperView.viewController.attachLandscape(checkNotNull(preloadTask.landscape))
            controller.onGlPreloaded()
        }

        /**
         * The engine waits on the host through its preload alone, so it has no callbacks of its
         * own to drop once the host is ready.
         */
        fun unregisterCallbacks() {
        }

        /**
         * Whether the wallpaper may follow the current location while it is in the background.
         */
        fun checkBackgroundLocation(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

        /**
         * Puts the wallpaper's view on the stage, the stage's size, with the landscape's context.
         */
        fun setupStage() {
            val stage = wallpaperView.stage
            landscapeContext = LandscapeContext(glSurface.renderer, glModel.momentModel, stage.uiManager.scale)
            landscapeContext.soundManager = soundManager
            ProviderRegistrar.registerProviders(landscapeContext)
            val view = WallpaperViewController(this)
            view.setSize(stage.width, stage.height)
            stage.onResize.add { view.setSize(stage.width, stage.height) }
            stage.addChild(view)
            wallpaperView.viewController = view
            // The wait screen covers the view while the landscape or location changes.
            stage.addChild(wallpaperView.waitScreenEvents.screen)
        }

        fun setColors(colors: WallpaperColors?) {
            this.colors = colors
        }

        override fun onComputeColors(): WallpaperColors? = colors

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            this.xOffset = xOffset
            // The landscape pans on the GL thread; one still loading opens at this offset.
            if (preloadTask.landscape != null) {
                glThreadController.post { wallpaperView.viewController.landscapeController.setOffset(xOffset) }
            }
        }

        /**
         * The stage on the engine's surface and the view that lays the landscape out on it.
         */
        inner class WallpaperView {
            val stage: Stage
                get() = glSurface.renderer.stage

            val renderer: AndroidPixiRenderer
                get() = glSurface.renderer

            lateinit var viewController: WallpaperViewController

            /**
             * Shows the tasks the wallpaper waits for.
             */
            val waitScreenEvents by lazy { WaitScreenController(renderer) }

            fun refresh() {
                glSurface.requestRender()
            }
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

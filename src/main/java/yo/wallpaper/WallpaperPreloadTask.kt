/*
 * Preloads what a wallpaper engine needs before it shows its first landscape. It waits for the
 * host to be ready and the GL surface to be created, then on the GL thread builds a nested preload
 * task. That task holds the UI atlas load, a GL-ready gate, a location gate and the texture
 * repository load. The location comes from a fixed home or from a geo-location request; once it is
 * selected on the main thread, the landscape load starts, and its finish releases the location
 * gate. When the nested task finishes, its listener installs the atlas, hands the landscape to the
 * engine and logs analytics. Work hops between the main thread, the GL thread and the nested
 * task's controller, and most posted blocks first re-check engine destruction or cancellation.
 */
package yo.wallpaper

import app.log.Logger
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import device.DeviceInfo
import settings.WallpaperSettings
import time.TimeUtils
import landscape2.JalveTixFactory
import landscape2.LandscapeStage
import util.NameHashes
import landscape3.Landscape
import landscape3.LandscapeFactory
import landscape3.LandscapeTask
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.UiAtlasLoader
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import core.HostTask
import core.Log
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import app.host3.Host

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : Task3() {
    /**
     * Started in doInit and marked done only in onHostReady.
     */
    private lateinit var hostReadyTask: EmptyTask
    private var preloadTask: Task3? = null
    private var uiAtlas: UiAtlasLoader? = null
    /**
     * Started in glPreload and marked done in completeGlPreload after the landscape load has
     * started. It is nulled on cancellation, so later location changes no longer reach
     * glOnLocationKnown.
     */
    private var glReadyTask: EmptyTask? = null
    /**
     * Child of preloadTask that is marked done only by the landscape load's finish callback. It
     * stands in for the landscape load, which is never added to preloadTask itself.
     */
    private var locationTask: EmptyTask? = null
    private var landscapeLoadTask: LandscapeTask? = null
    private var surfaceCreatedTask: Task2? = null
    private var hostReady = false
    /**
     * Both onHostReady and onGlSurfaceCreated may post glAfterHostReady2; this flag lets only the
     * first of them run it.
     */
    private var glAfterHostReadyCalled = false
    private var locationId: String? = null

    /**
     * Landscape id resolved for the latest reported location; preloadLandscape throws if it is
     * still null.
     */
    private var preloadLandscapeId: String? = null

    /**
     * Set only by preloadFinishListener, so it stays null until the preload task finishes
     * uncancelled with the engine alive.
     */
    var landscape: Landscape? = null

    private val preloadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = checkNotNull(preloadTask)
            // Detached before the early returns, so it is cleared even when the engine is
            // destroyed or the task is cancelled.
            task.onFinishCallback = null
            if (engine.isDestroyed) return
            if (e.task.isCancelled) return
            engine.wallpaperView.refresh()
            val parms = HashMap<String, Any?>()
            parms["value"] = NameHashes.hashOf(WallpaperSettings.fullScreen.isEnabled)
            AnalyticsFacade.logEvent("wallpaper_full_screen", parms)
            val darkGlassParms = HashMap<String, Any?>()
            darkGlassParms["value"] = WallpaperSettings.isDarkGlass().toString()
            AnalyticsFacade.logEvent("wallpaper_dark_glass", darkGlassParms)
            val uiAtlas = checkNotNull(uiAtlas)
            // A missing atlas is fatal. An out-of-memory error is rethrown as its OutOfMemoryError
            // cause after crash keys are set; any other error, including a null one replaced by
            // the generic RsError, ends in IllegalStateException.
            if (uiAtlas.atlas == null) {
                var error = uiAtlas.error
                if (error == null) {
                    error = RsError("error", "Unknown error")
                }
                if ("outOfMemory" == error.id) {
                    CrashlyticsFacade.setString("source", "UiAtlas load error")
                    CrashlyticsFacade.setString("uiDpiId", ScreenDensity.instance.getName(DeviceInfo.getDensity()))
                    throw error.cause as OutOfMemoryError
                }
                throw IllegalStateException("uiAtlas is null")
            }
            (engine.wallpaperView.stage as LandscapeStage).uiAtlas = uiAtlas.uiAtlas
            task.remove(uiAtlas)
            landscape = checkNotNull(landscapeLoadTask).landscape
            landscapeLoadTask = null
            engine.onLandscapeLoaded()
        }
    }

    private fun glAfterHostReady2(locationId: String?) {
        Log.i("Wallpaper.glAfterHostReady()")
        if (glAfterHostReadyCalled) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        glAfterHostReadyCalled = true
        engine.setupStage()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String) {
        Logger.e("Wallpaper.glOnLocationKnown(), locationId=${locationId}, isPreview=${engine.isPreview()}")
        if (engine.isDestroyed) return
        val locationTask = EmptyTask()
        locationTask.start()
        // Started before it is added, so it keeps preloadTask open until preloadLandscape's finish
        // callback calls done.
        checkNotNull(this.preloadTask).add(locationTask)
        this.locationTask = locationTask
        Platform.mainThreadController.post {
            if (engine.isDestroyed) return@post
            Log.i("Wallpaper, selecting location, locationId=${locationId}, isPreview=${engine.isPreview()}")
            // PreloadCompleteRunnable goes with the selection; its run calls completeGlPreload
            // unless the engine has been destroyed.
            engine.glModel.location.select(locationId, PreloadCompleteRunnable(this))
        }
    }

    private fun glPreload(locationId: String?) {
        Log.i("Wallpaper.glPreload()")
        val view = engine.wallpaperView.renderer
        val preloadTask = Task3()
        this.preloadTask = preloadTask
        val sizeId = UiAtlasLoader.getDefaultDpi()
        val uiAtlas = UiAtlasLoader(view, JalveTixFactory.uiAtlasImage(sizeId), JalveTixFactory.uiAtlasRegions(sizeId))
        this.uiAtlas = uiAtlas
        // The atlas loader is removed again in preloadFinishListener once its atlas has been moved
        // to the stage.
        preloadTask.add(uiAtlas, false, "successive")
        val task = EmptyTask()
        task.start()
        preloadTask.add(task)
        this.glReadyTask = task

        // With a known location the location gate is created at once. Otherwise a geo-location
        // request runs on the main thread, and its listener reports "#home" through
        // onLocationKnown, which posts glOnLocationKnown back to the GL thread.
        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            Platform.mainThreadController.post {
                if (engine.isDestroyed) return@post
                engine.checkBackgroundLocation()
                val locationManager = Host.model.locationManager
                val task = GeoLocationRequestTask(locationManager.geoLocationMonitor)
                task.fastDetection = true
                task.onFinishSignal.add(geoLocationListener)
                preloadTask.add(TargetTask(task, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }

        preloadTask.add((engine.wallpaperView.stage as LandscapeStage).textureRepo.loadTask)
        preloadTask.onFinishCallback = preloadFinishListener
        // Captured so the main-thread block below can post the start onto the preload task's own
        // controller.
        val c = preloadTask.threadController

        Log.i("Before glPreloadTask.start()")
        Platform.mainThreadController.post {
            Log.i("Before main/add(glPreloadTask)")
            // The wrapper is attached only while this task is unfinished, and the isRunning check
            // keeps preloadTask from being started twice.
            if (!isFinished) {
                add(TargetTask(preloadTask, "glPreload-thread-switch"))
            }
            c.post {
                if (!preloadTask.isRunning) {
                    preloadTask.start()
                }
            }
        }
    }

    private class PreloadCompleteRunnable(private val task: WallpaperPreloadTask) : HostTask {
        override fun run() {
            if (!task.engine.isDestroyed) {
                task.completeGlPreload()
            }
        }
    }

    private fun completeGlPreload() {
        // Deferred work is flushed before the moment model's date is read and the landscape is
        // created.
        ThreadControllerRegistry.deferrer.flush()

        // A NaN date is only recorded; preloading goes on.
        if (TimeUtils.isNaN(engine.glModel.momentModel.day.date)) {
            CrashlyticsFacade.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }

        preloadLandscape()
        // The landscape load has only been started at this point, so this gate does not wait for
        // it; locationTask does.
        checkNotNull(glReadyTask).done()
    }

    private fun onHostReady() {
        hostReady = true
        engine.unregisterCallbacks()
        // With a fixed home, the location is known before locationId is captured below, so
        // glPreload can skip geo-location.
        if (Host.model.locationManager.fixedHomeId != null) {
            onLocationKnown("#home")
        }
        val locationId = locationId
        val task = this
        // Posted only when background rendering is enabled; otherwise the GL step waits for
        // onGlSurfaceCreated, which checks hostReady.
        if (engine.wallpaperView.renderer.isBackgroundEnabled()) {
            engine.glThreadController.post {
                if (engine.isDestroyed) return@post
                if (glAfterHostReadyCalled) return@post
                glAfterHostReady2(locationId)
            }
        }
        Platform.mainThreadController.post {
            task.engine.controller.onHostReady()
        }
        hostReadyTask.done()
    }

    private val geoLocationListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val locationRequestTask = value.task as GeoLocationRequestTask
            val locationManager = Host.model.locationManager
            // The detected location is stored and applied before "#home" is reported.
            locationManager.addFirstAutoDetectedLocation(locationRequestTask.locationInfo)
            locationManager.apply()
            onLocationKnown("#home")
        }
    }

    private fun onLocationKnown(locationId: String) {
        Log.i("WallpaperPreloadTask.onLocationKnown(), locationId=${locationId}")
        val landscapeManager = YoModel.landscapeManager

        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // "#random" first marks the random controller's current pick, then resolves to a concrete
        // id or null.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)

        // preloadLandscapeId is refreshed above even when the location is unchanged, but a
        // repeated id stops here without rerunning glOnLocationKnown.
        if (this.locationId == locationId) return
        this.locationId = locationId

        if (engine.wallpaperView.renderer.isPreloadEnabled()) {
            engine.glThreadController.post {
                if (engine.isDestroyed) return@post
                // A null glReadyTask means glPreload has not run or this task was cancelled. In
                // the first case, the locationId stored above is what onHostReady or
                // onGlSurfaceCreated later capture for glPreload.
                if (glReadyTask != null) {
                    glOnLocationKnown(locationId)
                }
            }
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        Log.i("Wallpaper.preloadLandscape(), landscapeId=${landscapeId}")
        val landscapeLoadTask = LandscapeFactory.create(landscapeContext, landscapeId)
        landscapeLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                Log.i("Wallpaper, LandscapeLoadTask.onFinish()")
                val locationTask = checkNotNull(this@WallpaperPreloadTask.locationTask)
                // The location gate is released at most once, even if the landscape task reports
                // finishing again.
                if (locationTask.isFinished) return
                locationTask.done()
                this@WallpaperPreloadTask.locationTask = null
            }
        }

        // Let the live preview video view select the same location
        val window = engine.wallpaperView.waitScreenEvents
        val livePreview = window.screen
        val videoView = livePreview.getWaitPage()
        if (videoView != null) {
            // The live preview is told the landscape context's location id, which must be non-null
            // here.
            val locationId = checkNotNull(landscapeContext.location.id)
            Platform.mainThreadController.post {
                if (engine.isDestroyed) return@post
                videoView.selectLocation(locationId)
            }
        }
        this.landscapeLoadTask = landscapeLoadTask
        landscapeLoadTask.start()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Only cancellation needs cleanup: late location updates are cut off, and a running
        // landscape load is cancelled on the GL thread.
        if (!isCancelled) return
        glReadyTask = null
        if (engine.wallpaperView.renderer.isBackgroundEnabled()) {
            engine.glThreadController.post {
                val task = landscapeLoadTask ?: return@post
                if (task.isRunning) {
                    task.cancel()
                }
                landscapeLoadTask = null
            }
        }
    }

    override fun doInit() {
        Log.i("WallpaperPreloadTask.doInit(), engine=${engine}")
        val task = EmptyTask()
        hostReadyTask = task
        add(hostReadyTask)
        val surfaceCreatedTask = EmptyTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask
        hostReadyTask.start()

        // The host-ready callback is ignored if this task was cancelled before the host became
        // ready.
        Host.runWhenReady(object : HostTask {
            override fun run() {
                if (isCancelled) return
                onHostReady()
            }
        })
    }

    fun onGlSurfaceCreated() {
        // The field is nulled after the first call, so a repeat call only logs a warning. A call
        // before doInit sees null too and is treated the same way.
        if (surfaceCreatedTask == null) {
            Logger.warning("App.onGLSurfaceCreated() called for the second time")
            return
        }

        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null

        // Snapshot of the location for the GL step. If the host is not ready yet, the post exits,
        // and onHostReady posts the step itself when background rendering is enabled.
        val locationId = locationId
        engine.glThreadController.post {
            if (isCancelled) return@post
            if (!hostReady) return@post
            if (glAfterHostReadyCalled) return@post
            glAfterHostReady2(locationId)
        }
    }
}

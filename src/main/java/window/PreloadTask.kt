/*
 * Drives a window's startup: it waits for the model to load, settles which location to show,
 * builds the GL view with its UI atlas and wait screen, and then loads that location's landscape.
 * Two paths run on their own and meet in glOnLocationKnown. The location path runs from
 * resolveStartLocation through an optional info or detection lookup to loadLandscapeForLocation,
 * and the GL path is buildPreloadTasks; whichever ends second makes the call, and
 * locationLoadStarted blocks a repeat. The task stays open while glPreloadTask runs and until
 * mainLoadLandscapeTask is completed after the landscape load. A launch-stuck timer reports to
 * Crashlytics if the sequence takes too long.
 */
package window

import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import time.TimeUtils
import app.ui.button.ControlManager
import app.ui.scheme.LandscapeGlView
import app.ui.skin.AppSkin
import app.ui.skin.ResourceRenderer
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import build.BuildFlags
import landscapecontext.LandscapeContext
import landscape2.JalveTixFactory
import landscape3.Landscape
import landscape3.LandscapeFactory
import landscape3.LandscapeTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.UiAtlasLoader
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.LoadTaskWrapper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task2.FinishCallback
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import xml.XmlLocator
import rs.lib.mp.thread.ThreadController
import util.NameHashes
import waitscreen.LocationWaitPage
import waitscreen.WaitScreenController
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

abstract class PreloadTask(val win: AppWindow): Task3() {
    /**
     * Invoked in buildPreloadTasks after the sound manager, UI atlas and egg hunt model are set on
     * the context, so it sees those values and can replace them.
     */
    var contextConfigurer: ((LandscapeContext) -> Unit)? = null
    private lateinit var glPreloadTask: Task3
    /**
     * Created in doInit with one tick of 60000 ms (5000 ms on debug launches); unless stopped
     * first, its finish reports "Launch stuck".
     */
    lateinit var launchStuckTimer: GuideTimer
    protected var windowStarted = false
    /**
     * Placeholder child of glPreloadTask that onLocationSelected marks done only after the
     * landscape task has been added.
     */
    private lateinit var glWaitLocationSelection: EmptyTask
    lateinit var uiAtlasTask: ResourceRenderer
    lateinit var locationId: String
    /**
     * Set by loadLandscapeForLocation; buildPreloadTasks reads it to learn whether the location
     * path already ended and glOnLocationKnown must run at once.
     */
    private var locationResolved = false
    lateinit var landscapeContext: LandscapeContext
    /**
     * Both the location path and the GL path can reach glOnLocationKnown, so this flag lets the
     * selection start only once.
     */
    private var locationLoadStarted = false
    /**
     * Replaced on each loadLandscapeForLocation call; as a started child it keeps the preload open
     * until LandscapeLoadListener marks it done.
     */
    protected lateinit var mainLoadLandscapeTask: EmptyTask
    lateinit var landscapeId: String
    private var landscapeLoadTask: LandscapeTask? = null

    /**
     * Set as uiAtlasTask's finish callback; the UI is wired only when the atlas loaded without
     * error or cancel and the preload has not finished.
     */
    private val uiLoadFinishListener = object : FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (isFinished || task.isCancelled || task.error != null) {
                Log.i("glOnUiLoadFinish() skipped")
                return
            }
            glOnUiLoadFinish()
        }
    }

    private val locationKnownListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            task.onFinishSignal.remove(this)
            // A failed or cancelled info request does not stop startup: the currently selected id
            // is loaded instead.
            if (task.isCancelled || task.error != null) {
                loadLandscapeForLocation(locationManager.getSelectedId())
                return
            }
            // checkNotNull throws if a successful task delivered no info; on success the id from
            // that info is selected and loaded.
            val info = checkNotNull(task.info)
            val locationId: String = info.id
            locationManager.selectLocation(locationId)
            loadLandscapeForLocation(locationId)
        }
    }

    private var geoDetectListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val locationManager = YoModel.locationManager
            // High accuracy requested in createGeoLocationTask is released before the cancel
            // check, so it is dropped on every outcome.
            locationManager.geoLocationMonitor.releaseHighAccuracy()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled) return
            Log.i("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=${locationManager.isGeoLocationAvailable()}")
            // Geo location is switched on only when the user has no fixed home.
            locationManager.setGeoLocationOn(!locationManager.isFixedHomeDefined)
            locationManager.updateGeoLocationWatching()
            onFirstLocationKnown(task.locationInfo)
        }
    }

    /**
     * The tutorial atlas is a child of the UI atlas loader, so both finish together; win.stage
     * gets the tutorial atlas only on success.
     */
    private fun glCreateUiLoadTask(): ResourceRenderer {
        val rs = win.glView.createRenderer()
        val uiAtlasImage: XmlLocator = JalveTixFactory.uiAtlasImage(UiAtlasLoader.getDefaultDpi())
        val uiAtlasRegions: XmlLocator = JalveTixFactory.uiAtlasRegions(UiAtlasLoader.getDefaultDpi())
        val uiLoadTask = ResourceRenderer(rs, uiAtlasImage, uiAtlasRegions)
        uiLoadTask.name = "App.uiLoadTask"
        val tutorialTask = AtlasRenderer(rs, "ui/tutorial", 2)
        tutorialTask.setOnFinishCallbackFun {
            if (tutorialTask.isSuccess) {
                win.stage = tutorialTask.getAtlas()
            }
        }
        uiLoadTask.add(tutorialTask)
        return uiLoadTask
    }

    /**
     * Runs after the model finished selecting the location; a location without info throws here.
     */
    private fun onLocationSelected() {
        val momentModel = win.sceneModel
        val location = momentModel.location
        if (location.info == null) throw RuntimeException("LocationInfo is null, locationId=${location.id}, resolvedLocationId=${location.resolvedId}")
        val state = win.state
        val day = landscapeContext.model.day
        // Egg hunt needs notable date 4, a ready context, a window state other than 2 or 3, and
        // neither kiosk nor demo mode.
        landscapeContext.eggHunt.setEnabled(day.isNotableDate(4) && landscapeContext.isReady() && state != 3 && state != 2 && !DebugFlags.isKiosk && !DebugFlags.isDemo)
        // A native landscape id with no factory in the context's registry falls back to the
        // default landscape id.
        if (NativeLandscapeIds.isNative(landscapeId)) {
            val landscapeManager = landscapeContext.getLandscapeRegistry()
            if (landscapeManager.findFactory(landscapeId) == null) {
                landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
            }
        }
        loadLandscape(landscapeId, false)
        // Marked done only after loadLandscape has added the landscape task, so glPreloadTask
        // still holds a pending child and loadLandscape's running check holds.
        glWaitLocationSelection.done()
    }

    /**
     * The wait page shows the id at once; the landscape load waits for the model's selection
     * callback, which is ignored once the preload has finished.
     */
    private fun glOnLocationKnown() {
        if (isFinished) return
        if (locationLoadStarted) {
            // A repeat call is recorded, not thrown, and leaves the first selection running.
            CrashlyticsFacade.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationLoadStarted = true
        val locationWaitPage: LocationWaitPage? = win.glView.waitScreenController.screen.getWaitPage()
        locationWaitPage?.selectLocation(locationId)
        val momentModel = win.sceneModel
        val location = momentModel.location
        location.select(
            locationId,
            object : HostTask {
                override fun run() {
                    if (this@PreloadTask.isFinished) return
                    onLocationSelected()
                }
            })
    }

    /**
     * Makes the loaded atlas the stage's render target and font texture, installs the skin as root
     * control and switches the wait screen to the loading page.
     */
    private fun glOnUiLoadFinish() {
        val glView = win.glView
        val waitScreen = glView.waitScreenController.screen
        if (uiAtlasTask.isCancelled) return
        val uiAtlas: UiAtlas = uiAtlasTask.uiAtlas
        val stage = glView.stage
        stage.renderTarget = uiAtlas
        stage.renderer.fontManager.setTexture(uiAtlas)
        val hitTester: ControlManager = stage.getHitTester()
        hitTester.rootControl = AppSkin(hitTester)
        val loadingPage = waitScreen.getOrCreateWaitPage()
        // locationId is lateinit; the page shows it only if the location path has already set it.
        if (::locationId.isInitialized) loadingPage.selectLocation(locationId)
        waitScreen.setCurrentPage(loadingPage)
        val uiThread: ThreadController? = Platform.getUiThread()
        // checkNotNull throws when the platform reports no UI thread.
        val q = checkNotNull(uiThread)
        q.flush()
        stage.backgroundColor = 0
        val rs = glView.createRenderer()
        // initEvent is dispatched after a hop through the renderer's thread and a later post on
        // the GL thread, and only if the window has not been disposed by then.
        rs.threadController.postRunnable(
            object : HostTask {
                private fun finishPreload(owner: PreloadTask) {
                    if (!owner.win.isDisposed) {
                        owner.win.initEvent.dispatch()
                    }
                }

                override fun run() {
                    val thread = Platform.glThread()
                    val owner = this@PreloadTask
                    thread.postLater { finishPreload(owner) }
                }
            })
    }

    /**
     * onPreloadReady runs after resolveStartLocation returns, which may be before any started
     * lookup has finished.
     */
    private fun selectInitialLocation() {
        resolveStartLocation()
        onPreloadReady()
    }

    // Hook for subclasses, called after the start location is resolved
    protected open fun onPreloadReady() {
    }

    /**
     * Precedence: a location id in saved moment state wins; otherwise state 2 forces "#home" as
     * selected, and the selected id is used. Example: no saved state, state 2, no fixed home gives
     * "#home" with no fixed home, so onFirstLocationMissing runs; any other selected id loads
     * directly.
     */
    private fun resolveStartLocation() {
        val locationManager = YoModel.locationManager
        val savedState = win.savedMomentState
        if (savedState != null) {
            val locationId = savedState.locationId
            if (locationId != null) {
                selectResolvedLocation(locationId)
                return
            }
        }
        if (win.state == 2) {
            locationManager.selectLocation("#home", true)
        }
        val locationId = locationManager.getSelectedId()
        if (locationId == "#home" && locationManager.getFixedHomeId() == null) onFirstLocationMissing() else loadLandscapeForLocation(
            locationId
        )
    }

    private fun selectResolvedLocation(locationId: String) {
        val locationManager = YoModel.locationManager
        // The cache lookup and the request use the resolved id, but the selection of a cached place
        // keeps the original id; an uncached one is selected once its info has loaded. It is marked
        // as home only for "#home". An id that cannot be resolved throws here.
        val id = checkNotNull(locationManager.resolveId(locationId))
        if (LocationInfoCache.getOrNull(id) != null) {
            locationManager.selectLocation(locationId, locationId == "#home")
            locationManager.apply()
            loadLandscapeForLocation(locationId)
            return
        }
        val locationInfoRequest = LocationInfoRequest(id)
        locationInfoRequest.clientItem = "app"
        val task = LocationInfoLoadTask(locationInfoRequest)
        // The request is a child of this task, so the preload waits for it; locationKnownListener
        // continues the chain.
        task.onFinishSignal.addOnce(locationKnownListener)
        add(task, true)
    }

    /**
     * High accuracy is released in geoDetectListener. The timeout is 5000 ms, raised to 20000 ms
     * when win.state is 3.
     */
    protected fun createGeoLocationTask(): Task2 {
        val geoLocationMonitor: GeoLocationMonitor = YoModel.locationManager.geoLocationMonitor
        geoLocationMonitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.fastDetection = true
        task.onFinishSignal.add(geoDetectListener)
        task.timeoutMs = 5000L
        if (win.state == 3) {
            task.timeoutMs = 20000L
        }
        return task
    }

    /**
     * Throws IllegalStateException until loadLandscape has created a load task.
     */
    val landscape: Landscape
        get() = checkNotNull(landscapeLoadTask).landscape

    /**
     * Receives null when detection found nothing. A stopped stuck timer is reset and started again
     * for a full period unless the window is stopped.
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) return
        if (!launchStuckTimer.isRunning() && !win.isStopped) {
            Log.i("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        Log.i("onFirstLocationKnown(), ${if (info == null) "info=null" else "location: " + info.formatTitleWithSubtitle() + ", id=" + info.id}")
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()
        val analytics = AnalyticsFacade
        analytics.logEvent("on_first_location_known", null)
        // Both events judge the result by whether a fixed home id exists after the detected
        // location was added.
        analytics.logEvent(if (locationManager.getFixedHomeId() != null) "geo_location_found" else "geo_location_not_found", null)
        analytics.logEvent("geo_location_result", hashMapOf("found" to NameHashes.booleanValue(locationManager.getFixedHomeId() != null)))
        analytics.logEvent("geo_location_enabled", hashMapOf("result" to NameHashes.booleanValue(locationManager.isGeoLocationEnabled())))
        // The landscape is always loaded for "#home" here.
        loadLandscapeForLocation("#home")
    }

    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        Log.i("onFirstLocationMissing(), locationManager.ipLocationInfo=${locationManager.ipLocationInfo}")
        // An IP lookup starts only if there is no IP info and none is pending; in state 3 a
        // running lookup becomes a child, so the preload also waits for it.
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationDetectTaskPending()) {
            val ipTask = locationManager.startIpLocationDetectTask()
            if (win.state == 3 && ipTask.isRunning) {
                add(ipTask, true)
            }
        }
        val locationTask = createLocationTask()
        // A null task from the subclass means no detection, and startup goes on with null info.
        if (locationTask == null) onFirstLocationKnown(null) else add(locationTask, true)
    }

    protected fun loadLandscapeForLocation(locationId: String) {
        // Every location path ends here. If the app was destroyed more than 120000 ms ago, "#home"
        // replaces the given id: destroyed 180000 ms ago gives 180000 > 120000, so "#home". A zero
        // timestamp never switches.
        Platform.glThread().reset()
        this.locationId = locationId
        val appDestroyTimestamp: Long = GeneralSettings.getAppDestroyTimestamp()
        if (appDestroyTimestamp != 0L && TimeUtils.now() - appDestroyTimestamp > 120000L) {
            this.locationId = "#home"
            val model = YoModel
            model.locationManager.selectLocation(this.locationId, true)
            model.locationManager.apply()
        }
        locationResolved = true
        mainLoadLandscapeTask = EmptyTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager: LandscapeManager = YoModel.landscapeManager
        val found = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // "#random" advances the random controller before it is resolved to a concrete id.
        if (found == "#random") landscapeManager.randomController.seeCurrent()
        this.landscapeId = landscapeManager.resolveLandscapeId(found)
        // isGlActive is set in buildPreloadTasks; if the GL path already ran, glOnLocationKnown is
        // posted to the GL thread now, otherwise buildPreloadTasks calls it through
        // locationResolved.
        if (win.isGlActive) {
            win.glThreadController.post { retryLocationKnown(this) }
        }
    }

    /**
     * resumeOnLoad only decides the context's landscapeLoaded flag; check throws
     * IllegalStateException when glPreloadTask is not running.
     */
    fun loadLandscape(landscapeId: String, resumeOnLoad: Boolean) {
        val glThread = win.glThreadController
        glThread.reset()
        val q = LandscapeFactory.create(landscapeContext, landscapeId)
        q.onFinishCallback = LandscapeLoadListener(q, this, resumeOnLoad, landscapeId)
        landscapeLoadTask = q
        check(glPreloadTask.isRunning)
        glPreloadTask.add(q, true)
    }

    /**
     * Must run before loadLandscape, since it creates glPreloadTask and landscapeContext;
     * uiAtlasTask is built before the context because the context receives it.
     */
    fun buildPreloadTasks() {
        win.isGlActive = true
        win.glView = createMainLoadTask(win.clientItem)
        val glView = win.glView
        val landscapeStage = glView.stage
        landscapeStage.setName("App stage")
        landscapeStage.backgroundColor = 1146545
        uiAtlasTask = glCreateUiLoadTask()
        landscapeContext = LandscapeContext(glView.stage.renderer, win.sceneModel.momentModel, win.scale)
        landscapeContext.soundManager = win.soundManager
        landscapeContext.uiAtlas = uiAtlasTask
        landscapeContext.eggHunt = EggHuntModel(EggHuntOptions.jsonString)
        contextConfigurer?.invoke(landscapeContext)
        GeneralOptions.glAutoDetectShowWaterOnPhotoLandscapes()
        val waitScreenController = WaitScreenController(glView.createRenderer())
        waitScreenController.name = "WaitScreenController.App"
        glView.waitScreenController = waitScreenController
        val waitScreen = waitScreenController.screen
        waitScreen.setTopInset(win.surfaceHeight)
        landscapeStage.addChild(waitScreen)
        waitScreen.setVisible(true)
        waitScreenController.attach()
        glPreloadTask = Task3()
        glPreloadTask.name = "glPreloadTask"
        // glPreloadTask holds texture loading, the UI atlas and the selection placeholder; the
        // landscape task joins later through loadLandscape.
        glPreloadTask.add(landscapeStage.textureRepo.loadTask)
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)
        glWaitLocationSelection = EmptyTask()
        glWaitLocationSelection.name = "glLocationSelectedTask"
        glPreloadTask.add(glWaitLocationSelection)
        glWaitLocationSelection.start()
        add(glPreloadTask)
        if (locationResolved) glOnLocationKnown()
    }

    protected abstract fun createMainLoadTask(clientItem: String): LandscapeGlView

    protected abstract fun createLocationTask(): Task2?

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Log.i("PreloadTask.doFinish()")
        if (isStarted) launchStuckTimer.stop()
        win.onPreloadFinished()
    }

    /**
     * Sets up the stuck timer, then adds the model load as a child whose finish callback starts
     * location selection.
     */
    override fun doInit() {
        super.doInit()
        val t = (if (DebugFlags.isDebugLaunch) 5000L else 60000L)
        val timer = GuideTimer(t, 1)
        val host = this
        timer.finishEvent.add(object : ObjectEventListener<GuideTimer> {
            override fun onEvent(value: GuideTimer) {
                val isFinished = host.isFinished
                Log.i("host=${host}, host.isFinshed=${isFinished}")
                // The listener removes itself, so this timer reports at most once.
                timer.finishEvent.remove(this)
                val manufacturer = BuildFlags.manufacturer()
                val model = BuildFlags.model()
                // no report for these devices
                if (manufacturer == "TrendMicro") {
                    return
                }
                if (model == "vivo X9") {
                    return
                }
                if (DebugFlags.isDebug) {
                    return
                }
                val crashlytics = CrashlyticsFacade
                crashlytics.setBoolean("preloadTask.isFinished", host.isFinished)
                crashlytics.setBoolean("preloadTask.isCancelled", host.isCancelled)
                crashlytics.setString("preloadTask.error", host.error?.toString())
                val ex = IllegalStateException("Launch stuck")
                crashlytics.recordException(ex)
            }
        })
        // A stopped window leaves the timer idle; windowStart starts it later.
        if (!win.isStopped) timer.start()
        launchStuckTimer = timer
        val loadTask = LoadTaskWrapper(Task3().apply { addOrNot(YoModel.loadTask) })
        loadTask.setOnFinishCallbackFun {
            selectInitialLocation()
        }
        add(loadTask)
    }

    /**
     * win.isPausedByUser marks that a preload has started; a second start is recorded and does not
     * change the flag.
     */
    override fun doStart() {
        super.doStart()
        if (AppWindow.logEnabled) Log.i("Window.preload(), role=${win.state}")
        if (win.isPausedByUser) {
            val message = IllegalStateException("startPreload() started for the second time, skipped")
            CrashlyticsFacade.recordException(message)
        } else {
            win.isPausedByUser = true
        }
    }

    /**
     * Restarts the timer from zero unless windowStarted is set; windowStop halts it, so time with
     * the window stopped is not counted.
     */
    fun windowStart() {
        Log.i("PreloadTask.windowStart()")
        if (!windowStarted) {
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
    }

    fun windowStop() {
        Log.i("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    companion object {
        /**
         * Posted from loadLandscapeForLocation; a preload that finished before the post runs is
         * skipped.
         */
        private fun retryLocationKnown(task: PreloadTask) {
            if (task.isFinished) return
            task.glOnLocationKnown()
        }
    }

    /**
     * Finish callback for one landscape load task: logs an error, sets landscapeLoaded only when
     * resumeOnLoad is set and the load succeeded, posts completion of mainLoadLandscapeTask to the
     * GL thread and disposes the load task.
     */
    class LandscapeLoadListener(
        private val landscapeTask: LandscapeTask,
        private val owner: PreloadTask,
        private val resumeOnLoad: Boolean,
        private val landscapeIdValue: String
    ) : FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val ex = landscapeTask.error
            if (ex != null) Log.error(landscapeIdValue + ", Landscape load error: " + ex.details)

            owner.landscapeContext.landscapeLoaded = resumeOnLoad && landscapeTask.isSuccess

            Platform.glThread().post { glOnLandscapeReady(owner) }

            landscapeTask.dispose()
        }

        companion object {
            /**
             * Completing the watcher lets the preload finish; a finished owner or a cancelled
             * watcher is left untouched.
             */
            private fun glOnLandscapeReady(owner: PreloadTask) {
                if (owner.isFinished) return
                if (owner.mainLoadLandscapeTask.isCancelled) return
                owner.mainLoadLandscapeTask.done()
            }
        }
    }
}

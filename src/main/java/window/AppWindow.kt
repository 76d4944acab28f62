/*
 * Coordinates one landscape window across the main thread and the GL thread: it loads the scene,
 * keeps the shown location and landscape in step with the model, and pauses or resumes rendering
 * with the app's lifecycle. initialize() has the subclass build a preload task, and when that
 * finishes afterPreload sets up services on the main thread and posts glAfterPreload to the GL
 * thread, which marks the landscape loaded, replays pending pauses, restores a saved moment and
 * subscribes to scene changes. From then on, model and lifecycle changes funnel into
 * reloadLandscape, which picks the location and landscape on the main thread and posts
 * glAtomicResolveSelectedLocationAndLandscape to start at most one SelectLocationTask or
 * OpenLandscapeTask. The reasons to pause (content not started, native windows open) are counted
 * in pauseCount and forwarded to the landscape's pause controller once it exists. Subclasses fill
 * in the platform hooks through the abstract do* and create* methods.
 */
package window

import yo.lib.mp.model.ad.NativeSplashAdOwner
import intents.IntentHandler
import reporting.ErrorReporter
import app.football.FootballScreen
import app.ui.scheme.LandscapeGlView
import app.guide2.GuideHost
import appwindow.ContentController
import appwindow.NativeUi
import guide.SwipeController
import app.guide2.TutorialInspectorTouchController
import guide.TutorialMomentTouchController
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import kotlin.math.abs
import landscape3.OpenLandscapeTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import sensor.AccelerometerController
import app.tasks.SoundManager
import startup.AppInit
import time.TimeUtils
import waitscreen.WaitScreen
import waitscreen.WaitScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * Most state below is changed on the main thread and read again inside blocks posted to
 * glThreadController, so many posted blocks first check isDisposed (or the controller's
 * isDisposed) before touching the view.
 */
abstract class AppWindow(val clientItem: String) {

    companion object {
        @JvmField
        var testMode: Boolean = false

        /**
         * Gates only the extra Log.i traces in the preload, content start and stop, lifecycle and
         * native-window methods; the Log.w warnings for repeated pause, resume, start or stop
         * print regardless.
         */
        @JvmField
        var logEnabled: Boolean = true

        /** The windows launched in this process. */
        private var launchCount = 0

        /**
         * One minute in the background sets liveMomentPending in onForeground; debug builds also
         * use it as the geo binding prompt interval in handleLandscapeOrganizerResult.
         */
        private const val TIME_TO_GO_LIVE_PROMPT = 60000L
        /**
         * Two minutes in the background makes onForeground call resetToHome; the check is separate
         * from the one-minute check, so a longer absence triggers both.
         */
        private const val TIME_TO_RESET_TO_HOME = 120000L
    }

    /**
     * onBackPressed routes EDIT_LANDSCAPE to the edit controller's back action and makes REGULAR
     * close the landscape popup if it is open.
     */
    enum class WindowMode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    // Lifecycle events.
    @JvmField
    val initEvent = Signal()

    @JvmField
    val preloadEvent = Signal()

    @JvmField
    val landscapeLoadedEvent = Signal()

    @JvmField
    val renderEvent = Signal()

    @JvmField
    val startEvent = Signal()

    @JvmField
    val stopEvent = Signal()

    @JvmField
    val resumeEvent = Signal()

    @JvmField
    val pauseEvent = Signal()

    /** Fired when the window mode changes. */
    val windowModeEvent = Signal()

    @JvmField
    val disposeEvent = Signal()

    /** Fired when a native window is about to open. */
    @JvmField
    val nativeWindowOpenEvent = Signal()

    /** Fired when a native window has been closed. */
    @JvmField
    val nativeWindowClosedEvent = Signal()

    /** Notifies after the location is reset to home. */
    @JvmField
    val homeResetEvent = Signal()

    /** Notifies after the GL surface size has been changed. */
    @JvmField
    val surfaceSizeEvent = Signal()

    @JvmField
    val updateEvent = Signal()

    /** Fired when [isPartlyCloudy] changes. */
    @JvmField
    val partlyCloudyEvent = Signal()

    /**
     * Read once in glAfterPreload: a nonzero localDay or localTime overrides the moment, while
     * zero leaves that part as it is.
     */
    @JvmField
    var savedMomentState: SavedMomentState? = null

    lateinit var glView: LandscapeGlView

    lateinit var soundManager: SoundManager

    /**
     * Guards initialize against a second call, which fails its check.
     */
    var initialized: Boolean = false

    /**
     * Set only when afterPreload gets past the cancel, dispose and error checks; pauseApp,
     * resumeApp and dispose rely on it before touching the services created there.
     */
    var isServicesInitialized: Boolean = false
        private set

    /**
     * Set on the GL thread in glAfterPreload; until then adjustPauseCount only counts, and
     * openLandscape, selectLandscape and atomicSelectLocation fail their checks.
     */
    var isLandscapeLoaded: Boolean = false
        private set

    var loaded: Boolean = false

    /**
     * Starts at 1 and is returned unchanged by both getState and getViewMode.
     */
    var state: Int = 1

    var windowMode = WindowMode.REGULAR
        set(value) {
            // The setter must run on the GL thread; setting the same mode again dispatches
            // nothing.
            glThreadController.assertThread()
            if (field == value) return
            field = value
            windowModeEvent.dispatch()
        }

    /**
     * A new window counts as stopped until startApp, so content does not start just because the
     * landscape has loaded.
     */
    var isStopped: Boolean = true
        private set

    /**
     * A new window counts as paused, so the init block below never requests high accuracy at
     * construction time.
     */
    var isPaused: Boolean = true
        private set

    /**
     * True between startContent and stopContent; both methods check() it, so their callers test it
     * first to avoid a throw.
     */
    private var contentStarted: Boolean = false
    /**
     * True between onBackground and onForeground; while it is true glAfterPreload does not go
     * live, and onForeground posts that step instead.
     */
    private var inBackground: Boolean = false

    var isDisposed: Boolean = false
        private set

    /**
     * Set when the preload starts, so a second start is only reported.
     */
    var isPausedByUser = false

    /**
     * Filled by the subclass in createPreloadTask; glAfterPreload disposes it and sets it to null,
     * so startApp and stopApp forward windowStart and windowStop only while the preload is still
     * running.
     */
    var preloadTask: PreloadTask? = null

    /**
     * While false, reloadLandscape, setSurfaceSize and afterNativeWindowClosed post nothing to the
     * GL thread, and dispose leaves glThreadController alone.
     */
    var isGlActive = false

    lateinit var glThreadController: ThreadController

    /**
     * At most one is tracked at a time; openLandscape replaces or reuses it, and the task's finish
     * callback clears it.
     */
    var openLandscapeTask: OpenLandscapeTask? = null

    /**
     * At most one is tracked at a time; the finish listener clears it only when the finishing task
     * is this same instance, so a cancelled older task cannot clear a newer one.
     */
    protected var selectLocationTask: SelectLocationTask? = null

    /** The scale the landscape's views are drawn at: the UI scale of the glView's stage. */
    val scale: Float
        get() = glView.stage.uiManager.scale

    /** The tutorial's atlas, once the preload has loaded it. */
    var stage: Atlas? = null

    lateinit var nativeUi: NativeUi

    /**
     * The JVM name is changed because the lateinit property already has a getter named
     * getNativeUi; getState below is renamed for the same reason.
     */
    @JvmName("readNativeUi")
    fun getNativeUi(): NativeUi = nativeUi

    @JvmName("readState")
    fun getState(): Int = state

    /**
     * Returns the same value as getState.
     */
    fun getViewMode(): Int = state

    /** The windows launched in this process, this one included: 1 on a cold start. */
    fun getLaunchCount(): Int = launchCount

    lateinit var editLandscapeController: EditLandscapeController

    /**
     * The three touch controllers are built with this window on first access, not during
     * construction.
     */
    val menuController: SwipeController by lazy { SwipeController(this) }

    val dialogController: TutorialInspectorTouchController by lazy { TutorialInspectorTouchController(this) }

    val statusController: TutorialMomentTouchController by lazy { TutorialMomentTouchController(this) }

    lateinit var accelerometerController: AccelerometerController

    /**
     * Built on first access through the subclass's createGuideHost, so that factory does not run
     * while the base constructor is still executing; contentController below works the same way.
     */
    val guideHost: GuideHost by lazy { createGuideHost() }

    val contentController: ContentController by lazy { createContentController() }

    var nativePopupAdController: NativePopupAdController? = null

    lateinit var gameController: GameStarter

    /**
     * Tells how many times I requested pause.
     * Zero or less is not paused, above zero is paused.
     */
    private var pauseCount = 1

    /**
     * Counts native windows currently open: beforeNativeWindowOpen increments it,
     * afterNativeWindowClosed decrements it and clamps it at zero, and initNativeWindowCounter
     * sets it from zero.
     */
    var nativeWindowCounter = 0
        private set

    var surfaceWidth = 0
        private set

    var surfaceHeight = 0
        private set

    /**
     * Set by onForeground after more than a minute away; goLiveIfPending consumes it, and
     * restoring a saved moment clears it so the restored time is not replaced.
     */
    private var liveMomentPending = false

    /**
     * The setter dispatches only on a real change; updateClouds sets it on the main thread, so
     * partlyCloudyEvent fires there.
     */
    var isPartlyCloudy = false
        set(value) {
            if (field == value) return
            field = value
            partlyCloudyEvent.dispatch()
        }

    lateinit var pendingLandscapeId: String

    /**
     * Subscribed by the init block when the location manager starts later than the window; it
     * requests high accuracy only if the window has been resumed by then, and dispose removes it.
     */
    private val locationManagerStartListener: (Any?) -> Unit = { _ ->
        if (!isPaused) {
            requestHighAccuracy()
        }
    }

    /**
     * Runs after the properties above it, so isPaused is still true here and the already-started
     * branch makes no request; resumeApp requests high accuracy later.
     */
    init {
        val model = YoModel
        if (model.locationManager.isStarted) {
            if (!isPaused) {
                requestHighAccuracy()
            }
        } else {
            model.locationManager.onStart.add(locationManagerStartListener)
        }
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateParallax()
        }
    }

    /**
     * Reacts only to home or info changes of the shown location, and only while no selection is
     * running, because a running selection already leads to its own reload through the location
     * manager.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (isDisposed) return
            val delta = value.data as LocationDelta
            if ((delta.home || delta.info) && selectLocationTask == null) {
                // reloadLandscape asserts the main thread, so the reload is posted there;
                // isDisposed is checked again because the window may be disposed before the post
                // runs.
                Platform.mainThreadController().post {
                    if (isDisposed) return@post
                    reloadLandscape(false)
                }
            }
        }
    }

    private val momentChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateClouds()
        }
    }

    /**
     * Any change of the wait screen leads to a renderEvent, posted later on the main thread.
     */
    private val displayListener = object : WaitScreen.Listener {
        override fun onChange(value: Boolean) {
            onWaitScreenChange()
        }
    }

    /**
     * Subscribed by reloadLandscape only while the selected location uses the "#random" landscape
     * and the window is resumed; pauseApp and dispose remove it.
     */
    private val randomSwitchListener: (Any?) -> Unit = { onRandomLandscapeChange() }

    /**
     * Runs when a SelectLocationTask finishes, whether it succeeded, failed or was cancelled.
     */
    private val selectLocationFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
                // A failed selection leaves the place shown: the wait page goes back to it.
                if (task.error != null) sceneModel.location.id?.let { glView.waitScreenController.screen.getWaitPage()?.selectLocation(it) }
            }
            // Only a successful, uncancelled selection is committed: the GL view redraws, and the
            // location manager selects and applies the normalized id on the main thread, with its
            // flag set to true only for "#home".
            if (!task.isCancelled && task.error == null) {
                glView.createRenderer().requestRender()
                val locationId = LocationId.normalizeId(task.locationId)
                Platform.mainThreadController().post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(locationId, locationId == "#home")
                    locationManager.apply()
                }
            }
        }
    }

    private val shakeListener = ShakeListener()

    class ShakeListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Log.i("onShake()")
        }
    }

    val sceneModel: LocationSession
        get() = glView.locationHolder

    val momentController: MomentController
        get() = sceneModel.momentModel.momentController

    /**
     * Calls createBannerController on every call; nothing is cached here.
     */
    fun getBannerController(): BannerController = createBannerController()

    fun hasNativeWindow(): Boolean = nativeWindowCounter > 0

    /**
     * Creates the controller on first use and keeps it in nativePopupAdController, so later calls
     * get the same instance.
     */
    fun requireNativePopupAdController(): NativePopupAdController {
        var controller = nativePopupAdController
        if (controller == null) {
            controller = createNativePopupAdController()
            nativePopupAdController = controller
        }
        return controller
    }

    private fun requestHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    private fun releaseHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    /**
     * Reloads with the go animation when the change touches everything, the last geo location,
     * home or the selection; other flags are ignored.
     */
    private fun onLocationManagerChange(e: Event) {
        val delta = e.data as LocationManagerDelta
        if (delta.all || delta.lastGeoLocation || delta.home || delta.selection) {
            reloadLandscape(true)
        }
    }

    private fun onLandscapeManagerChange(value: Any?) {
        Log.i("onLandscapeManagerChange()")
        reloadLandscape(false)
    }

    private fun onRandomLandscapeChange() {
        Log.i("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        reloadLandscape(false)
    }

    /**
     * Parallax follows the option, except under DebugFlags.isTest, where it is always off.
     */
    private fun updateParallax() {
        accelerometerController.setParallaxEnabled(GeneralOptions.parallax.isEnabled && !DebugFlags.isTest)
    }

    /**
     * The volume is 0 while the window is paused and the option's volume otherwise, so pauseApp
     * and resumeApp call this again after they change isPaused.
     */
    private fun applySoundVolume() {
        val volume = SoundOptions.volume
        soundManager.setVolume(if (isPaused) 0f else volume)
    }

    /**
     * Uses postLater rather than post, so the render event is not dispatched inside the wait
     * screen's own change callback.
     */
    private fun onWaitScreenChange() {
        Platform.mainThreadController().postLater {
            if (isDisposed) return@postLater
            renderEvent.dispatch()
        }
    }

    private fun resetToHome() {
        Log.i("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        homeResetEvent.dispatch()
    }

    /**
     * Clears the flag before going live, so several posted calls, for example from resumeApp and
     * onForeground together, go live only once.
     */
    private fun goLiveIfPending() {
        if (liveMomentPending) {
            liveMomentPending = false
            sceneModel.momentModel.momentController.goLive()
        }
    }

    /**
     * Positive [delta] requests pauses, negative releases them.
     * The landscape pause controller is only touched once the landscape is loaded.
     */
    private fun adjustPauseCount(delta: Int) {
        // Replays the change one call at a time on the pause controller; for example, a delta of
        // -1 on a loaded landscape makes one releasePause call and moves pauseCount from 1 to 0.
        if (isLandscapeLoaded) {
            val pauseController = glView.landscapeHost.pauseController
            val count = abs(delta)
            for (i in 0 until count) {
                if (delta > 0) {
                    pauseController.requestPause()
                } else {
                    pauseController.releasePause()
                }
            }
        }
        // The counter changes even before loading, so that glAfterPreload can replay the pauses
        // still held; a count of zero or less replays none.
        pauseCount += delta
    }

    private fun afterLandscapeSelection() {
        doRefresh()
    }

    protected fun afterSavedMomentRestore() {}

    /**
     * The window's preload, once [initialize] has created it; the owner starts it.
     */
    val loadTask: PreloadTask?
        get() = preloadTask

    /**
     * Creates the preload task; when it finishes, the window sets up its services and the
     * landscape ([afterPreload]).
     */
    fun initialize() {
        // A second call throws IllegalStateException before any state changes.
        check(!initialized) { "Already initialized" }
        initialized = true
        // Shared by all windows through the companion object, so the second window of a process
        // sees 2.
        launchCount++
        createPreloadTask()
        // createPreloadTask must set preloadTask; otherwise this throws before any finish handler
        // is attached.
        val task = checkNotNull(preloadTask)
        task.onFinishSignal.add { afterPreload() }
    }

    abstract fun createPreloadTask()

    /**
     * Runs on the preload's finish. The order matters: services and listeners exist before
     * doRefresh and the subclass hook run, and the GL-side setup is only posted, so doAfterPreload
     * usually runs before glAfterPreload.
     */
    fun afterPreload() {
        Log.i("YoWindow.afterPreload()")
        val task = checkNotNull(preloadTask)
        if (logEnabled) {
            Log.i("YoWindow.onPreloadFinish()")
        }
        // Both a cancelled preload and a disposed window return early, leaving
        // isServicesInitialized false, so dispose skips removing listeners that were never added.
        if (task.isCancelled) {
            if (logEnabled) {
                Log.i("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }
        if (isDisposed) return
        val error = task.error
        // A failed preload is reported and the window stays without services or landscape; nothing
        // is retried here.
        if (error != null) {
            Log.w("Preload task finished with an error, error=$error")
            ErrorReporter.setStringKey("error", error.toString())
            ErrorReporter.recordException(IllegalStateException("Preload task finished with an error"))
            return
        }
        isServicesInitialized = true
        editLandscapeController = EditLandscapeController(this)
        accelerometerController = AccelerometerController()
        accelerometerController.onShake.addListener(shakeListener)
        // The accelerometer follows the current start state, since startApp or stopApp may already
        // have run during the preload.
        accelerometerController.setActive(!isStopped)
        gameController = GameStarter(glView)
        val model = YoModel
        model.locationManager.onChange.add(::onLocationManagerChange)
        model.landscapeManager.onChange.add(::onLandscapeManagerChange)
        model.options.onChange.addListener(optionsListener)
        updateParallax()
        // Brings content in line with a stop that came while it was running; startContent needs
        // isLandscapeLoaded, which is set only later in glAfterPreload.
        if (isStopped && contentStarted) {
            stopContent()
        }
        applySoundVolume()
        doRefresh()
        glThreadController.post {
            if (isDisposed) return@post
            glAfterPreload()
        }
        // Runs on the main thread right away, independent of the posted GL step above.
        doAfterPreload()
    }

    /**
     * Runs on the GL thread. isLandscapeLoaded is set before the pauses are replayed, so any
     * adjustPauseCount from here on reaches the pause controller directly instead of only
     * counting.
     */
    private fun glAfterPreload() {
        val task = checkNotNull(preloadTask)
        if (task.isCancelled) {
            Log.i("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        isLandscapeLoaded = true
        glView.startPreload(task)
        // Replay the pauses requested before the landscape was loaded.
        val pauseController = glView.landscapeHost.pauseController
        // Each pause still held is requested once; for example, content not yet started plus one
        // open native window gives pauseCount 2 and two requestPause calls.
        val count = pauseCount
        for (i in 0 until count) {
            pauseController.requestPause()
        }
        doGlAfterPreload()
        val savedState = savedMomentState
        if (savedState != null) {
            val moment = sceneModel.momentModel.moment
            val localDay = savedState.localDay
            val localTime = savedState.localTime
            // Zero counts as unset; the restored values also clear liveMomentPending, so a pending
            // go-live cannot replace the restored moment.
            if (localDay != 0L) {
                moment.localDay = localDay
                liveMomentPending = false
            }
            if (localTime != 0L) {
                // The saved local time is an offset added to the moment's local day; with day D
                // already set and saved time T, the moment's local time becomes D + T.
                moment.localTime = moment.localDay + localTime
                liveMomentPending = false
            }
            moment.apply()
        }
        afterSavedMomentRestore()
        // After this the preload is gone, so startApp and stopApp no longer forward windowStart or
        // windowStop.
        task.dispose()
        preloadTask = null
        // Subscribed only now, because sceneModel's location and moment are in use only once the
        // landscape is loaded; dispose removes them under the same isLandscapeLoaded test.
        sceneModel.location.onChange.addListener(locationChangeListener)
        sceneModel.momentModel.onChange.addListener(momentChangeListener)
        updateClouds()
        landscapeLoadedEvent.dispatch()
        glView.waitScreenController.hideAfterStart()
        glView.createRenderer().requestRender()
        // Hops to the main thread because reloadLandscape and startContent assert it; content
        // starts here when startApp came before the landscape had loaded.
        Platform.mainThreadController().post {
            if (isDisposed) return@post
            reloadLandscape(false)
            if (!isStopped && !contentStarted) {
                startContent()
            }
        }
        // In the background the pending go-live waits for onForeground, which posts it again.
        if (!inBackground) {
            goLiveIfPending()
        }
        listenWaitScreen()
    }

    /**
     * The wait screen listener is attached only once the surface reports it is ready, and not at
     * all if the window has been disposed by then.
     */
    private fun listenWaitScreen() {
        glView.surface.runWhenReady(object : HostTask {
            override fun run() {
                if (isDisposed) return
                glView.waitScreenController.screen.addListener(displayListener)
            }
        })
    }

    /**
     * Main-thread only and not re-entrant: a second call without stopContent in between fails the
     * check.
     */
    private fun startContent() {
        Platform.mainThreadController().assertThread()
        check(!contentStarted)
        contentStarted = true
        if (logEnabled) {
            Log.i("YoWindow.startContent()")
        }
        accelerometerController.setActive(true)
        doStartContent()
        glThreadController.post {
            if (isDisposed) return@post
            // Releases the pause that pauseCount starts with (1 goes to 0 when no native window is
            // open), and only then marks the scene's content as started.
            adjustPauseCount(-1)
            sceneModel.setContentStarted(true)
        }
    }

    /**
     * The reverse of startContent: the pause is requested on the GL thread, while doStopContent
     * runs on the main thread right after the post, usually before that pause takes effect.
     */
    private fun stopContent() {
        Platform.mainThreadController().assertThread()
        check(contentStarted)
        contentStarted = false
        if (logEnabled) {
            Log.i("YoWindow.stopContent()")
        }
        accelerometerController.setActive(false)
        glThreadController.post {
            if (isDisposed) return@post
            if (logEnabled) {
                Log.i("YoWindow.stopContent(), before requestPause()")
            }
            adjustPauseCount(1)
            sceneModel.setContentStarted(false)
        }
        doStopContent()
    }

    fun pauseApp() {
        if (logEnabled) {
            Log.i("App.pause()")
        }
        // A repeated pause returns early, unlike resumeApp, startApp and stopApp, which only warn
        // and carry on.
        if (isPaused) {
            Log.w("App.pause(), already paused")
            return
        }
        isPaused = true
        val model = YoModel
        if (model.locationManager.isStarted) {
            releaseHighAccuracy()
        }
        if (isServicesInitialized) {
            applySoundVolume()
        }
        val randomController = model.landscapeManager.randomController
        // Removing the random-switch listener keeps a paused window from reloading; the
        // reloadLandscape in resumeApp adds it back when the location still uses "#random".
        if (randomController.onSwitch.hasListener(randomSwitchListener)) {
            randomController.onSwitch.remove(randomSwitchListener)
        }
        pauseEvent.dispatch()
        doPause()
    }

    fun resumeApp() {
        if (logEnabled) {
            Log.i("App.resume()")
        }
        // Only warns; the resume steps below run again even when the window was not paused.
        if (!isPaused) {
            Log.w("App.resume(), already resumed")
        }
        isPaused = false
        if (YoModel.locationManager.isStarted) {
            requestHighAccuracy()
        }
        resumeEvent.dispatch()
        if (isServicesInitialized) {
            applySoundVolume()
        }
        // Before the landscape loads there is nothing to go live on or reload; glAfterPreload
        // handles both once loading completes.
        if (isLandscapeLoaded) {
            glThreadController.post { goLiveIfPending() }
            reloadLandscape(false)
        }
        doResume()
    }

    fun startApp() {
        if (logEnabled) {
            Log.i("App.onStart()")
        }
        // Only warns; the start steps below run again even when the window was already started.
        if (!isStopped) {
            Log.w("App.onStart(), already started")
        }
        isStopped = false
        startEvent.dispatch()
        preloadTask?.windowStart()
        // startContent is guarded by contentStarted, so a repeated start does not fail its check;
        // before the landscape loads, glAfterPreload's post starts the content instead.
        if (isLandscapeLoaded && !isDisposed && !contentStarted) {
            startContent()
        }
    }

    fun stopApp() {
        if (logEnabled) {
            Log.i("App.onStop()")
        }
        if (isStopped) {
            Log.w("App.onStop(), already stopped")
        }
        isStopped = true
        stopEvent.dispatch()
        preloadTask?.windowStop()
        // stopContent is guarded by contentStarted, so a repeated stop does not fail its check.
        if (isLandscapeLoaded && !isDisposed && contentStarted) {
            stopContent()
        }
    }

    /**
     * The timestamp is stored in GeneralSettings, so onForeground can measure how long the app was
     * away.
     */
    fun onBackground() {
        inBackground = true
        GeneralSettings.appPauseTimestamp = TimeUtils.now()
    }

    /**
     * Example: away for 90 seconds is over 60000 ms but under 120000 ms, so only liveMomentPending
     * is set; away for 150 seconds also resets to home.
     */
    fun onForeground() {
        inBackground = false
        val now = TimeUtils.now()
        if (!TimeUtils.isUnset(GeneralSettings.appPauseTimestamp)) {
            if (now - GeneralSettings.appPauseTimestamp > TIME_TO_RESET_TO_HOME) {
                resetToHome()
            }
            if (now - GeneralSettings.appPauseTimestamp > TIME_TO_GO_LIVE_PROMPT) {
                liveMomentPending = true
            }
            // Clearing the timestamp keeps a second onForeground without a new onBackground from
            // acting on the same absence.
            GeneralSettings.appPauseTimestamp = 0L
        }
        if (isLandscapeLoaded) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    /**
     * Main-thread only. The size is always stored, but the wait screen and surfaceSizeEvent are
     * updated only while GL is active, and the wait screen only once glView has been set.
     */
    fun setSurfaceSize(width: Int, height: Int) {
        Platform.mainThreadController().assertThread()
        surfaceWidth = width
        surfaceHeight = height
        if (!isGlActive) return
        glThreadController.post {
            if (::glView.isInitialized) {
                glView.waitScreenController.screen.height = height.toFloat()
            }
            surfaceSizeEvent.dispatch()
        }
    }

    /**
     * The counter and event change on the main thread right away, while the pause is requested on
     * the GL thread. A caller passing requestPause = false must pass releasePause = false when the
     * window closes, or pauseCount is released once too often.
     */
    fun beforeNativeWindowOpen(requestPause: Boolean = true) {
        if (logEnabled) {
            Log.i("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=$nativeWindowCounter")
        }
        Platform.mainThreadController().assertThread()
        nativeWindowCounter++
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            if (logEnabled) {
                Log.i("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (isDisposed) return@post
            if (requestPause) {
                adjustPauseCount(1)
            }
        }
    }

    /**
     * Main-thread only; mirrors beforeNativeWindowOpen. Unlike the open side, no release is posted
     * while GL is inactive.
     */
    fun afterNativeWindowClosed(releasePause: Boolean = true) {
        if (logEnabled) {
            Log.i("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=$nativeWindowCounter")
        }
        Platform.mainThreadController().assertThread()
        // An underflow below zero is reported and clamped back to 0, so one extra close does not
        // leave the counter negative.
        nativeWindowCounter--
        if (nativeWindowCounter < 0) {
            ErrorReporter.logInt("nativeWindowCounter", nativeWindowCounter)
            ErrorReporter.recordException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowClosedEvent.dispatch()
        if (!isGlActive) {
            return
        }
        glThreadController.post {
            if (releasePause) {
                adjustPauseCount(-1)
            }
        }
    }

    /**
     * Allowed only while the counter is 0; otherwise the value is reported and the call throws. A
     * count of 2 sets the counter to 2 and adds 2 to pauseCount on the GL thread.
     */
    fun initNativeWindowCounter(count: Int) {
        val current = nativeWindowCounter
        if (current != 0) {
            ErrorReporter.setIntKey("myNativeWindowCounter", current)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = count
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            Log.i("requesting pause, count=$count")
            adjustPauseCount(count)
        }
    }

    fun reloadLandscape(useGoAnimation: Boolean) {
        Platform.mainThreadController().assertThread()
        // Test runs never reload, so landscape and location tasks are not started there.
        if (DebugFlags.isUnitTest || DebugFlags.isTest) return
        val model = YoModel
        val selectedId = model.locationManager.selectedId
        val landscapeManager = model.landscapeManager
        val locationLandscapeId = landscapeManager.findLandscapeIdForLocationId(selectedId)
        val randomController = landscapeManager.randomController
        val isListening = randomController.onSwitch.hasListener(randomSwitchListener)
        // The random-switch subscription follows the current selection: it is added when the
        // location's landscape is "#random" and the window is resumed, and removed in every other
        // case.
        if (locationLandscapeId == "#random" && !isPaused) {
            if (!isListening) {
                randomController.onSwitch.add(randomSwitchListener)
            }
            randomController.seeCurrent()
        } else if (isListening) {
            randomController.onSwitch.remove(randomSwitchListener)
        }
        // Resolved through the landscape manager; while the landscape editor is open, its opened
        // landscape takes precedence over the location's own.
        var landscapeId = landscapeManager.resolveLandscapeId(locationLandscapeId)
        if (editLandscapeController.isOpen) {
            val openedLandscapeId = editLandscapeController.openedLandscapeId
            if (openedLandscapeId != null) {
                landscapeId = openedLandscapeId
            }
        }
        // Registered here already: the menu reads the selected location's landscape info while it
        // is still to open.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        var reloadPending = false
        if (info != null) {
            // The reload flag is consumed here, so a landscape marked for reload is forced open
            // only once.
            reloadPending = info.isReloadPending
            if (reloadPending) {
                info.isReloadPending = false
            }
        }
        // Everything up to here runs even without active GL, so the landscape info is registered
        // and the reload flag consumed; only the switch itself is skipped.
        if (isGlActive) {
            glThreadController.post {
                if (isDisposed) return@post
                glAtomicResolveSelectedLocationAndLandscape(selectedId, landscapeId, reloadPending, useGoAnimation)
            }
        }
    }

    /**
     * Runs on the GL thread. The location is compared first: a different target starts a new
     * selection and returns, because the landscape is opened with that selection.
     */
    private fun glAtomicResolveSelectedLocationAndLandscape(
        locationId: String,
        landscapeId: String,
        reloadPending: Boolean,
        useGoAnimation: Boolean
    ) {
        val currentLocationId = sceneModel.location.id
        val task = selectLocationTask
        // The target of a running selection wins over the shown location, so repeated reloads for
        // the same place do not restart it.
        val selectedLocationId = if (task != null) task.locationId else currentLocationId
        if (selectedLocationId != locationId) {
            atomicSelectLocation(locationId, useGoAnimation)
            return
        }
        // The running location selection will load the landscape.
        if (selectLocationTask != null) {
            // Same place, but the selection is still running, so no landscape is opened now.
            return
        }
        // A landscape still opening counts as the current one, so reloads do not cancel and
        // restart it.
        var currentLandscapeId = glView.landscapeHost.landscape.requiredInfo.id
        val openTask = openLandscapeTask
        if (openTask != null) {
            currentLandscapeId = openTask.landscapeId
            Log.i("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        var needLandscapeSwitch = true
        // Without a pending reload, ids equal after normalization need no switch; a pending reload
        // forces the landscape to open again even when the id is the same.
        if (!reloadPending) {
            if (LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
                needLandscapeSwitch = false
            }
        }
        Log.i("glAtomicResolveSelectedLocationAndLandscape() needLandscapeSwitch=" + needLandscapeSwitch +
                ", reloadPending=" + reloadPending + ", currentLandscapeId=" + currentLandscapeId +
                ", landscapeId=" + landscapeId)
        if (needLandscapeSwitch) {
            openLandscape(landscapeId, useGoAnimation)
        }
    }

    /**
     * GL-thread only, and only after loading; a null or already-shown location is skipped without
     * starting a task.
     */
    fun atomicSelectLocation(locationId: String?, useGoAnimation: Boolean) {
        glThreadController.assertThread()
        check(isLandscapeLoaded) { "still preloading" }
        if (locationId == null) {
            Log.w("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location = sceneModel.location
        if (location.id == locationId) {
            return
        }
        val nest = glView.landscapeHost.landscapeNest
        val task = SelectLocationTask(location, nest, locationId)
        // Any older selection is cancelled before its replacement is registered, so only the new
        // task can clear selectLocationTask when it finishes.
        selectLocationTask?.cancel()
        // A landscape still opening for the place left would be set over the new place's one.
        openLandscapeTask?.cancel()
        selectLocationTask = task
        task.onFinishCallback = selectLocationFinishListener
        val waitScreen = glView.waitScreenController.screen
        val page = waitScreen.getOrCreateWaitPage()
        waitScreen.setCurrentPage(page)
        // The wait page is told the place on the main thread, while the task itself runs through
        // the wait screen controller.
        Platform.mainThreadController().post {
            if (isDisposed) return@post
            page.selectLocation(locationId)
        }
        // The second argument is the inverse of useGoAnimation.
        glView.waitScreenController.addTask(task, !useGoAnimation)
    }

    /**
     * Cancels and drops a selection still running for another place than [locationId], shows the
     * landscape it hid and points the wait page back at [locationId].
     */
    fun cancelLocationSelection(locationId: String) {
        // Nothing happens when no selection is running or when it already targets locationId.
        selectLocationTask?.takeIf { it.locationId != locationId }?.let {
            it.cancel()
            selectLocationTask = null
            glView.landscapeHost.landscapeNest.isVisible = true
            glView.waitScreenController.screen.getWaitPage()?.selectLocation(locationId)
        }
    }

    /**
     * Requires the landscape to be loaded. A repeated request for the landscape already opening
     * returns the running task unchanged; any other running task is cancelled first.
     */
    fun openLandscape(landscapeId: String, useGoAnimation: Boolean): OpenLandscapeTask {
        check(isLandscapeLoaded) { "still preloading" }
        val currentTask = openLandscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }
        val nest = glView.landscapeHost.landscapeNest
        val task = OpenLandscapeTask(nest, landscapeId)
        // On finish the task is disposed and the field cleared, so the next call starts fresh.
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                task.dispose()
                openLandscapeTask = null
            }
        }
        openLandscapeTask = task
        task.start()
        glView.waitScreenController.addTask(task, !useGoAnimation)
        return task
    }

    /**
     * Main-thread only: the choice is recorded on the location right away, and the landscape opens
     * on the GL thread unless the window is disposed by then.
     */
    fun selectLandscape(landscapeId: String?, useGoAnimation: Boolean) {
        AppInit.assertMainThread()
        check(isLandscapeLoaded) { "still preloading" }
        if (landscapeId == null) {
            return
        }
        sceneModel.location.mainSelectLandscape(landscapeId)
        glThreadController.postRunnable(object : HostTask {
            override fun run() {
                if (isDisposed) return
                openLandscape(landscapeId, useGoAnimation)
            }
        })
    }

    /**
     * Main-thread only. A geo location gets a geo landscape binding, while any other place stores
     * the landscape in its cached city info and makes the location manager apply the change.
     */
    fun updateLandscapeLocation(landscapeId: String, geoLandscapeBinding: String?) {
        Platform.mainThreadController().assertThread()
        val location = sceneModel.location
        val locationId = location.requireMainInfo().id
        // The binding write covers only the geo case; the else branch invalidates the location
        // manager so it picks up the edited info.
        if (location.isMainGeoLocation) {
            GeoLandscapeBinding.write(locationId, landscapeId, geoLandscapeBinding)
        } else {
            val locationManager = YoModel.locationManager
            val info = LocationInfoCache.get(locationManager.resolveCityId(locationId))
            info.landscapeId = landscapeId
            info.apply()
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    /**
     * Skips the work once the GL controller is disposed.
     */
    fun updateClouds() {
        if (glThreadController.isDisposed) return
        val clouds = sceneModel.momentModel.weather.sky.clouds.value
        // Only the three named cloud values count as partly cloudy; any other value, including
        // null, gives false.
        val value = clouds == "partlyCloudy" || clouds == "fair" || clouds == "mostlyCloudy"
        Platform.mainThreadController().post { isPartlyCloudy = value }
    }

    /**
     * Opens the landscape organizer; [landscapeId] and [props] are passed to the native UI.
     */
    fun openLandscapeOrganizer(
        landscapeId: String? = null,
        props: Map<String, Any?>? = null,
        callback: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        // The window handles the organizer's result first, so the caller's callback sees the model
        // already updated.
        nativeUi.openLandscapeOrganizer(landscapeId, props) { result ->
            handleLandscapeOrganizerResult(result)
            callback?.invoke(result)
        }
    }

    /**
     * Result code 14 only fires the surprise on the GL thread and returns. Codes 12, 13, 15 and 16
     * forward a native UI action, and 17 to 19 open an editor page that reopens the organizer when
     * done; all these continue with the steps below.
     */
    private fun handleLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val model = YoModel
        val landscapeManager = model.landscapeManager
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (glThreadController.isDisposed) return@post
                    glView.landscapeHost.landscape.processAction(result.surpriseId)
                }
                return
            }
            12 -> handleNativeUiAction(NativeUi.Action.Gallery)
            13 -> handleNativeUiAction(NativeUi.Action.Camera)
            15 -> handleNativeUiAction(NativeUi.Action.OpenPanPage)
            16 -> handleNativeUiAction(NativeUi.Action.OpenSkyPage)
            17 -> {
                val controller = editLandscapeController
                controller.editPage(controller.horizonPage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
            18 -> {
                val controller = editLandscapeController
                controller.editPage(controller.panPage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
            19 -> {
                val controller = editLandscapeController
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }

        // The landscape to bind is the one the organizer changed to, or the currently selected one
        // when nothing changed.
        val locationId = model.locationManager.selectedId
        val changedLandscapeId = result.selectedLandscapeId
        val selectedLandscapeId = landscapeManager.getSelectedLandscapeId()
        val binding = GeoLandscapeBinding.read(locationId)
        val landscapeId = changedLandscapeId ?: selectedLandscapeId

        var showBindingPrompt = false
        // Offer to bind the landscape to the geo location, at most once per timeout.
        if (locationId == "#home" && model.locationManager.isGeoLocationEnabled()) {
            val isLandscapeChanged = changedLandscapeId != null && selectedLandscapeId != changedLandscapeId
            val isBindingChanged = binding != result.geoLandscapeBinding
            // The prompt interval is 60000 ms in debug builds and 5 * 60 * 1000 = 300000 ms
            // otherwise. For example, a last prompt 400 seconds ago, a changed landscape and an
            // unchanged binding give a prompt.
            val bindingPromptTimeout = if (DebugFlags.isDebug) TIME_TO_GO_LIVE_PROMPT else 5 * 60 * 1000L
            val time = TimeUtils.now()
            val elapsed = time - UiOptions.lastGeoLandscapeBindingRequestTimestamp
            var isBindingPromptTimeout = elapsed > bindingPromptTimeout
            // With no timestamp yet, the clock starts now and this result shows no prompt.
            if (TimeUtils.isUnset(UiOptions.lastGeoLandscapeBindingRequestTimestamp)) {
                UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now()
                isBindingPromptTimeout = false
            }
            if (isLandscapeChanged && !isBindingChanged && isBindingPromptTimeout) {
                showBindingPrompt = true
            }
            Log.i("bindingPromptTimeout=$elapsed, isLandscapeChange=$isLandscapeChanged, " +
                    "isBindingChange=$isBindingChanged, isBindingTimeout=$isBindingPromptTimeout, " +
                    "toPromptBinding=$showBindingPrompt")
        }

        // The selection is stored before the reload below, so reloadLandscape resolves the new
        // landscape.
        updateLandscapeLocation(landscapeId, result.geoLandscapeBinding)
        if (changedLandscapeId != null) {
            val id = landscapeManager.resolveLandscapeId(changedLandscapeId)
            GeneralOptions.setWasAnyLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(id)) {
                GeneralOptions.seenLandscapes.setNativeLandscapeSeen(id)
            }
        }

        // A modified landscape is marked for reload, so the reloadLandscape below reopens it even
        // though its id has not changed.
        if (result.isLandscapeModified) {
            LandscapeInfoCollection.getOrNull(landscapeId)?.isReloadPending = true
        }

        // Any prompt, unlock, creation or running guide skips the subclass's
        // afterLandscapeOrganizer hook.
        if (!showBindingPrompt &&
            !result.isLandscapeUnlocked &&
            !result.isLandscapeCreated &&
            guideHost.currentGuide == null
        ) {
            afterLandscapeOrganizer()
        }

        reloadLandscape(true)

        // With a prompt shown, afterLandscapeSelection waits until a binding is chosen in the
        // dialog.
        if (showBindingPrompt) {
            val bindingModel = GeoLandscapeBindingDialogViewModel(locationId)
            bindingModel.selectedId.value = result.geoLandscapeBinding
            nativeUi.openGeoLandscapeBindingDialog(bindingModel) { selected -> onGeoLandscapeBindingSelected(selected) }
            return
        }

        afterLandscapeSelection()
    }

    /**
     * Choosing a binding restarts the prompt interval and stores it with the other options before
     * the location is updated.
     */
    private fun onGeoLandscapeBindingSelected(binding: String?) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now()
        YoModel.options.apply()
        updateLandscapeLocation(YoModel.landscapeManager.getSelectedLandscapeId(), binding)
        afterLandscapeSelection()
    }

    fun requestLandscapeSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed) return@post
            glView.landscapeHost.landscape.processAction(name)
        }
    }

    /**
     * GL thread; a new football screen starts only when no game is running.
     */
    fun startGame() {
        glThreadController.post {
            if (glThreadController.isDisposed) return@post
            if (gameController.game == null) {
                val game = FootballScreen(glView)
                gameController.startGame(game)
            }
        }
    }

    fun requestAction() {
        doAction()
    }

    /**
     * windowMode is read on the calling thread; in edit mode the back action is posted to the main
     * thread.
     */
    fun onBackPressed() {
        val mode = windowMode
        if (mode == WindowMode.EDIT_LANDSCAPE) {
            Platform.mainThreadController().post { editLandscapeController.onBackAction() }
        } else {
            if (mode != WindowMode.REGULAR) {
                throw IllegalStateException("Unexpected")
            }
            val popup = glView.landscapeHost.landscapeNest.popup
            if (popup.isOpen) {
                popup.close()
            }
        }
    }

    /**
     * The order matters: the GL controller is disposed and isDisposed is set first, so blocks
     * already posted bail out. Tasks are cancelled next, and each listener is removed under the
     * same condition under which it was added.
     */
    fun dispose() {
        if (isGlActive) {
            glThreadController.dispose()
        }
        isDisposed = true
        GeneralSettings.setAppDestroyTimestamp(TimeUtils.now())
        // Cancelling the preload keeps afterPreload and glAfterPreload from setting anything up
        // afterwards.
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        val model = YoModel
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(randomSwitchListener)) {
            randomController.onSwitch.remove(randomSwitchListener)
        }
        if (model.locationManager.onStart.hasListener(locationManagerStartListener)) {
            model.locationManager.onStart.remove(locationManagerStartListener)
        }
        // Mirrors glAfterPreload, the only place these scene listeners are added.
        if (isLandscapeLoaded) {
            sceneModel.location.onChange.remove(locationChangeListener)
            sceneModel.momentModel.onChange.remove(momentChangeListener)
        }
        // Mirrors afterPreload, where the editor, accelerometer and model listeners are created.
        if (isServicesInitialized) {
            if (editLandscapeController.isOpen) {
                editLandscapeController.dispose()
            }
            model.locationManager.onChange.remove(::onLocationManagerChange)
            model.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.onShake.remove(shakeListener)
            accelerometerController.setActive(false)
            model.options.onChange.remove(optionsListener)
        }
        onDisposed()
    }

    open fun onDisposed() {}

    /**
     * Only dispatches preloadEvent; nothing else in this class depends on it.
     */
    fun onPreloadFinished() {
        preloadEvent.dispatch()
    }

    protected abstract fun doAfterPreload()

    protected abstract fun doAction()

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createGuideHost(): GuideHost

    protected abstract fun handleNativeUiAction(action: NativeUi.Action)

    protected abstract fun createNativePopupAdController(): NativePopupAdController

    protected abstract fun createContentController(): ContentController

    protected abstract fun doGlAfterPreload()

    protected abstract fun doRefresh()

    abstract fun isActiveWindow(): Boolean

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doStartContent()

    protected abstract fun doStopContent()

    abstract fun afterLandscapeOrganizer()

    /**
     * Dispatched once the window has finished its start after the preload.
     */
    @JvmField
    val onStarted = Signal()

    /**
     * True while the window is shown in portrait orientation.
     */
    abstract fun isGameRunning(): Boolean

    /**
     * Called when the landscape the window is to show is missing.
     */
    open fun onLandscapeMissing() {}

    /**
     * Marks the shown landscape as edited, so the view applies the next pan or zoom when it ends;
     * dirty, the landscape to show is resolved again (the one being edited wins).
     */
    fun setLandscapeDirty(value: Boolean) {
        glThreadController.post { glView.screen.landscapeNest.setLandscapeDirty(value) }
        // reloadLandscape asserts the main thread, so setting the flag to true is allowed only
        // there; false posts the flag change alone.
        if (value) reloadLandscape(false)
    }

    /** The platform's handler of the window's native requests, the photo wizard's among them. */
    val uiFactory: WizardHandlerBase
        get() = nativeUi as WizardHandlerBase

    /**
     * Built with this window on first access.
     */
    private val swipeTutorialController by lazy { app.guide2.TutorialTimeSwipeController(this) }

    @JvmName("requireSwipeTutorialController")
    fun getSwipeTutorialController(): app.guide2.TutorialTimeSwipeController = swipeTutorialController
    /** Hears the clicks on the window's ads. */
    val adClickHandler: NativeSplashAdOwner
        get() = YoModel.ad.nativeSplashOwner

    /**
     * Only stored and read back through isSoundEnabled; nothing else in this class reads it.
     */
    private var soundEnabled = false

    /** Set once the window makes its sound manager, which is then disposed with the window. */
    fun setSoundEnabled(value: Boolean) {
        soundEnabled = value
    }

    val isSoundEnabled: Boolean
        get() = soundEnabled

    /** What the window was opened with; null before it is set. */
    val windowState: IntentHandler?
        get() = savedMomentState as? IntentHandler

    /** True once the GL thread's controller is set. */
    fun isGlThreadReady(): Boolean = this::glThreadController.isInitialized

    /** Told by the landscape editor when it is done. */
    val editListener = EditListener()

    /**
     * onDone dispatches onDoneSignal with null as its value.
     */
    class EditListener {
        val onDoneSignal = Signal()

        fun onDone() {
            onDoneSignal.dispatch(null)
        }
    }

    /** The window's GL-side controllers. */
    val ui = Ui()

    /**
     * Reads glView on each access, so it is usable only once glView has been set.
     */
    inner class Ui {
        /** The wait screen controller of the window's GL view. */
        val wsc: WaitScreenController get() = glView.waitScreenController
    }

    /** Height of the system bars over the top of the surface, in pixels. */
    fun getTopInset(): Float = glView.safeInsets.top

    /**
     * Returns the lateinit soundManager, so a call before the subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    fun soundPlayer(): SoundManager = soundManager
}

/*
 * Ties a live wallpaper engine's lifecycle to the app's location, landscape, options and sound
 * models. Once GL is preloaded it listens for moment and option changes, and once the wait screen
 * reports a change it binds home-location listeners. Most of these events end in
 * scheduleLandscapeLoad, which resolves a landscape id and then applies location and landscape on
 * the GL thread. Location switches run through SelectLocationTask and landscape switches through
 * OpenLandscapeTask, each held in one field, and a new request cancels the one still running.
 * Pause and resume drive sound, render mode and the landscape controller's play lock, and posted
 * work checks disposed so late callbacks do nothing.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import audio.AudioController
import app.log.Logger
import app.services.CrashReporter
import app.host3.Host
import app.host3.MomentChangeEvent
import waitscreen.WaitScreen
import landscape3.OpenLandscapeTask
import core.HostTask
import core.Log
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import settings.AppSettings
import settings.WallpaperSettings
import window.SelectLocationTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The engine supplies the GL thread controller, surface view, GL model, wallpaper view and sound
 * manager that every method here drives.
 */
class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    private var locationBound = false
    /**
     * Guards subscribeListeners so the wait-screen signals and location listeners are registered
     * only once, however many wait-screen changes arrive.
     */
    private var listenersSubscribed = false
    /**
     * Set by onGlPreloaded; GL-thread work in scheduleLandscapeLoad and applyOptions is skipped
     * until then, and dispose removes the preload-time listeners only when it is set.
     */
    private var glStarted = false
    private var disposed = false
    /**
     * Cached setting, starting at true, so updateAnimationMode2 acts only on a real change; for
     * example, if animations are off at preload, the first call acquires the play lock and
     * switches to on-demand rendering.
     */
    private var animationEnabled = true
    /**
     * Remembered so that a pause arriving before GL preload still acquires the play lock when
     * onGlPreloaded runs.
     */
    private var paused = false
    val audioController = AudioController()

    private var wallpaperRenderer: WallpaperRenderer? = null
    private lateinit var locationInfo: LocationInfo
    private var landscapeTask: OpenLandscapeTask? = null
    private var selectLocationTask: SelectLocationTask? = null

    /**
     * Widget location picked through a moment change; null means "#home" in onGlPreloaded and
     * scheduleLandscapeLoad.
     */
    private var locationId: String? = null

    init {
        if (DEBUG) {
            Logger.debug("WallpaperController()")
        }
    }

    /**
     * Sets disposed first, so tasks already posted to the host or GL thread return early, then
     * unhooks listeners and cancels both tasks. The locationInfo and location-delta listeners are
     * removed only if locationInfo was ever assigned, and the random handler only if it is still
     * attached.
     */
    fun dispose() {
        if (DEBUG) {
            Logger.debug("WallpaperController.dispose()")
        }
        disposed = true
        if (glStarted) {
            val selectionController = Host.shared.widgetSelectionController
            selectionController.changeEvent.remove(momentListener)
            YoModel.options.onChange.remove(optionsListener)
            wallpaperRenderer?.release()
        }
        audioController.isEnabled = false
        landscapeTask?.cancel()
        landscapeTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        if (glStarted) {
            val locationManager = Host.shared.model.locationManager
            locationManager.onChange.remove(locationChangeListener)
        }
        if (this::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLocationListener)
            engine.glModel.location.onChange.remove(locationDeltaListener)
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasHandler(randomChangeHandler)) {
            randomController.onSwitch.remove(randomChangeHandler)
        }
    }

    /**
     * Clears selectLocationTask only when it still points at the finished task, so a newer task
     * stored meanwhile is kept. On success it flushes the GL queue and defers a silent landscape
     * load, which is the load that updateLandscape and applyLocationAndLandscape put off while the
     * selection was running.
     */
    inner class SelectLocationTaskFinishListener : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            if (!task.isCancelled && task.error == null) {
                engine.glThreadController.flush()
                Platform.host.postDeferred(object : HostTask {
                    override fun run() {
                        if (disposed) {
                            return
                        }
                        scheduleLandscapeLoad(true)
                    }
                })
            }
        }
    }

    /**
     * Any wait-screen change triggers subscription; repeated calls stop at the listenersSubscribed
     * guard.
     */
    private val startListener: WaitScreen.Listener = object : WaitScreen.Listener {
        override fun onChange(value: Boolean) {
            subscribeListeners()
        }
    }

    private val locationChangeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            scheduleLandscapeLoad(false)
        }
    }

    /**
     * Resolves the "#home" landscape id on the event's thread and applies it on the GL thread;
     * updateLandscape throws if the resolved id still contains "#".
     */
    private val homeLocationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val landscapeId =
                YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            engine.glThreadController.postDeferred(object : HostTask {
                override fun run() {
                    updateLandscape(landscapeId)
                }
            })
        }
    }

    private val emptyListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Asks for one frame when the wait screen finishes, which matters when the surface renders
     * only on demand.
     */
    private val renderListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            engine.surfaceView.requestRender()
        }
    }

    private val locationDeltaListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // disposed is checked here and again in the deferred task, because dispose can run
            // between the event and the deferred run.
            if (disposed) return
            val delta = value.data as LocationDelta
            if (!delta.home) {
                // only home location change interests here
                return
            }
            val task: HostTask = object : HostTask {
                override fun run() {
                    if (disposed) {
                        return
                    }
                    scheduleLandscapeLoad(false)
                }
            }
            Platform.host.postDeferred(task)
        }
    }

    /**
     * Kept as a single stored lambda so the same reference is passed to hasHandler, add and
     * remove.
     */
    private val randomChangeHandler: (Any?) -> Unit = {
        Log.info("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        scheduleLandscapeLoad(false)
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) {
                Logger.info("WallpaperController is disposed, skipped")
                // A late options change after dispose is skipped instead of
                // touching released GL state.
                return
            }
            applyOptions()
        }
    }

    private val momentListener = object : ObjectEventListener<MomentChangeEvent> {
        override fun onEvent(value: MomentChangeEvent) {
            // On the GL thread, copies the new moment into the GL moment model and applies it. If
            // the widget id matches neither the current location id nor its resolved id, any
            // running selection is cancelled and the widget's location is selected and remembered
            // for later landscape loads.
            engine.glThreadController.postLater {
                val momentModel: MomentModel = engine.glModel.momentModel
                momentModel.moment.assign(value.moment)
                momentModel.invalidateAll()
                momentModel.apply()
                val location = engine.glModel.location
                if (location.id != value.widgetId && location.resolvedId != value.widgetId) {
                    selectLocationTask?.cancel()
                    locationId = value.widgetId
                    selectLocation(value.widgetId, false)
                }
            }
        }
    }

    /**
     * The options are read once the host is ready, so the sound follows them from then on.
     */
    fun onHostReady() {
        updateSoundState()
        updateVolume()
    }

    /**
     * glStarted is set before anything else so later option and landscape work is no longer
     * skipped. This must run on a thread with a current ThreadControllerRegistry controller,
     * because updateAnimationMode2 ends in updateRenderMode, which checks it.
     */
    fun onGlPreloaded() {
        glStarted = true
        Host.shared.widgetSelectionController.changeEvent.add(momentListener)
        val gltc = engine.glThreadController
        gltc.flush()
        val glController = engine.wallpaperView.viewController.landscapeController
        if (paused) {
            Log.info("glAfterPreload(), before requestSleep() because paused")
            glController.acquirePlayLock()
        }
        // The wait-screen listener is added on the GL thread; its first change leads to
        // subscribeListeners.
        gltc.postLater {
            val engineView = engine.wallpaperView
            engineView.waitScreenEvents.screen.addListener(startListener)
        }
        // Captured now, so the posted block uses the location id as it was at preload, even if a
        // moment change sets a new one first.
        val locationId = this.locationId ?: "#home"
        Platform.host.post {
            if (disposed) return@post
            applyOptions()
            val yoModel = YoModel
            yoModel.options.onChange.add(optionsListener)
            val landscapeManager = yoModel.landscapeManager
            val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
            val randomController = landscapeManager.randomController
            // The random handler is attached only while a random landscape is chosen and the
            // engine is not paused, the same rule scheduleLandscapeLoad applies.
            if (landscapeId == "#random" && !engine.isPaused) {
                randomController.seeCurrent()
                if (!randomController.onSwitch.hasHandler(randomChangeHandler)) {
                    randomController.onSwitch.add(randomChangeHandler)
                }
            }
        }
        updateAnimationMode2()
    }

    /**
     * Audio is disabled, and updateVolume drops the volume to 0 while the engine reports paused.
     * GL work runs only if the renderer is ready, and the play lock is taken only after preload.
     * The random handler is detached so random switches do not load landscapes while paused.
     */
    fun onPause2() {
        paused = true
        audioController.isEnabled = false
        updateVolume()
        if (engine.wallpaperView.renderer.isRenderReady()) {
            engine.glThreadController.postLater {
                updateRenderMode()
                if (glStarted) {
                    val glController = engine.wallpaperView.viewController.landscapeController
                    if (DEBUG) {
                        Logger.debug("onPause() before requestSleep()")
                    }
                    glController.acquirePlayLock()
                }
            }
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasHandler(randomChangeHandler)) {
            randomController.onSwitch.remove(randomChangeHandler)
        }
    }

    fun onResume2() {
        paused = false
        // Pausing disabled audio, so the sound state is read from the settings again.
        updateSoundState()
        updateVolume()
        // Resume reloads and releases the play lock once the model has loaded (its load task is
        // dropped then) and the stage is active.
        if (YoModel.loadTask == null && engine.wallpaperView.renderer.isRenderReady()) {
            scheduleLandscapeLoad(false)
            engine.glThreadController.post {
                updateRenderMode()
                if (glStarted) {
                    val glController = engine.wallpaperView.viewController.landscapeController
                    if (DEBUG) {
                        Logger.debug("onResume() before releaseSleep()")
                    }
                    glController.releasePlayLock()
                }
            }
        }
    }

    /**
     * wse.attach runs only after both signal listeners are added. In the host block,
     * resolveId("#home") must return an id or checkNotNull throws. The block binds locationInfo,
     * registers the location listeners, publishes the GL moment for "#home" and then updates
     * render mode on the GL thread.
     */
    private fun subscribeListeners() {
        if (disposed || listenersSubscribed) return
        listenersSubscribed = true
        val engineView = engine.wallpaperView
        val wse = engineView.waitScreenEvents

        wse.onStartSignal.add(emptyListener)
        wse.onFinishSignal.add(renderListener)
        wse.attach()
        val lm = Host.shared.model.locationManager
        Platform.host.post {
            if (disposed) return@post
            val resolvedId = checkNotNull(lm.resolveId("#home"))
            val info = LocationInfoCache.get(resolvedId)
            info.onChange.add(homeLocationListener)
            locationInfo = info
            lm.onChange.add(locationChangeListener)
            engine.glModel.location.onChange.add(locationDeltaListener)
            val moment = engine.glModel.momentModel.moment
            Host.shared.widgetSelectionController.setLocationMoment("#home", moment)
            locationBound = true
            engine.glThreadController.postLater {
                if (disposed) return@postLater
                updateRenderMode()
            }
        }
    }

    /**
     * Sound and landscape are handled on the calling thread, and the animation mode and view
     * refresh on the GL thread. The animation update waits for glStarted because
     * updateAnimationMode2 checks it.
     */
    private fun applyOptions() {
        updateSoundState()
        updateVolume()
        scheduleLandscapeLoad(false)
        engine.glThreadController.post {
            if (disposed) return@post
            if (glStarted) {
                updateAnimationMode2()
            }
            engine.wallpaperView.viewController.refresh()
        }
    }

    private fun updateSoundState() {
        // Audio plays only when both wallpaper animations and the app animation option are on,
        // while isAnimated follows the app option alone. For example, wallpaper animations off and
        // the app option on gives disabled and animated.
        audioController.isEnabled = WallpaperSettings.isAnimationsEnabled() && AppSettings.animationOption.isEnabled
        audioController.isAnimated = AppSettings.animationOption.isEnabled
    }

    private fun updateAnimationMode2() {
        // Throws IllegalStateException if called before onGlPreloaded.
        check(glStarted)
        val animationEnabled = WallpaperSettings.isAnimationsEnabled()
        if (this.animationEnabled == animationEnabled) {
            return
        }
        this.animationEnabled = animationEnabled
        val mController = engine.wallpaperView.viewController.landscapeController
        if (animationEnabled) {
            Logger.debug("updateAnimationMode() before releaseSleep()")
            mController.releasePlayLock()
        } else {
            Logger.debug("updateAnimationMode() before requestSleep()")
            mController.acquirePlayLock()
        }
        wallpaperRenderer?.setAnimated(!animationEnabled)
        updateRenderMode()
    }

    private fun updateRenderMode() {
        // Takes the current thread's controller, so callers must be on a thread that has one, such
        // as posted GL work; its queue is flushed before the mode changes.
        val gltc = ThreadControllerRegistry.currentController
        checkNotNull(gltc)
        gltc.flush()
        val view = engine.surfaceView
        // Continuous rendering while animated, otherwise on demand; the requestRender after it
        // makes the switch show at once.
        view.renderMode = if (animationEnabled) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY
        view.requestRender()
    }

    fun updateVolume() {
        // Pending host tasks are flushed before reading the volume setting.
        Platform.host.flush()
        var volume = WallpaperSettings.sound.getVolume()
        if (engine.isPaused) {
            volume = 0f
        }

        engine.soundManager.setVolume(volume)
        // While paused, the manager's paused flag is left as it is and only the volume is set to
        // 0.
        if (!engine.isPaused) {
            engine.soundManager.setPaused(false)
        }
    }

    fun createRenderer() {
        // Kept so that dispose can release it, and only when glStarted is set.
        wallpaperRenderer = WallpaperRenderer(this)
    }

    /**
     * Cancels any landscape load in progress before starting a new one. The finish callback
     * disposes the task and clears the field, and the wait screen shows the task unless silent is
     * set.
     */
    fun startLandscapeTask(landscapeId: String, silent: Boolean) {
        landscapeTask?.cancel()
        val context = engine.wallpaperView.viewController.landscapeController.nest
        val task = OpenLandscapeTask(context, landscapeId)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                task.dispose()
                landscapeTask = null
            }
        }
        engine.wallpaperView.waitScreenEvents.addTask(task, silent)
        landscapeTask = task
    }

    /**
     * A null id is logged and skipped. On the host thread the homeLocationListener moves from the
     * old locationInfo to the new one, and resolveId must succeed or checkNotNull throws. For
     * "#home" the landscape id is resolved there and passed as landscapeIdOverride; for other
     * locations it stays null.
     */
    fun selectLocation(locationId: String?, silent: Boolean) {
        if (locationId == null) {
            Logger.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val windowView = engine.wallpaperView
        Platform.host.post {
            if (disposed) return@post
            if (this::locationInfo.isInitialized) {
                locationInfo.onChange.remove(homeLocationListener)
            }

            locationInfo =
                LocationInfoCache.get(checkNotNull(Host.shared.model.locationManager.resolveId(locationId)))
            locationInfo.onChange.add(homeLocationListener)
            var homeLandscapeId: String? = null
            if ("#home" == locationId) {
                homeLandscapeId =
                    YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            }
            val finalHomeLandscapeId = homeLandscapeId
            // On the GL thread the new task is handed to the wait screen, any running selection is
            // cancelled and the new task becomes selectLocationTask.
            engine.glThreadController.post {
                if (disposed) return@post
                val location = engine.glModel.location
                val task = SelectLocationTask(location, windowView.viewController.landscapeController.nest, locationId)
                task.landscapeIdOverride = finalHomeLandscapeId
                engine.wallpaperView.waitScreenEvents.addTask(task, silent)
                val runningTask = selectLocationTask
                if (runningTask != null) {
                    Logger.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
                    runningTask.cancel()
                }
                selectLocationTask = task
                task.onFinishCallback = SelectLocationTaskFinishListener()
            }
        }
    }

    /**
     * Ids containing "#" are reported and rejected, so callers must pass an already resolved id. A
     * running landscape task's id counts as the current one; for example, current "a", loading "b"
     * and a request for "b" starts nothing. While a selection is running nothing starts, since its
     * finish listener loads the landscape afterwards.
     */
    private fun updateLandscape(landscapeId: String) {
        val landscape = engine.wallpaperView.viewController.landscape
        if (landscapeId.contains("#")) {
            CrashReporter.instance.warning("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        var oldLandscapeId = checkNotNull(landscape.landscapeInfoOrNull).id
        val runningLandscapeTask = landscapeTask
        if (runningLandscapeTask != null) {
            oldLandscapeId = runningLandscapeTask.landscapeId
        }
        if (oldLandscapeId == landscapeId) {
            return
        }
        if (selectLocationTask != null) {
            return
        }
        startLandscapeTask(landscapeId, false)
    }

    private fun applyLocationAndLandscape(locationId: String, landscapeId: String, silent: Boolean) {
        // A running selection's target counts as the current location, so a repeated request for
        // it does not start a second selection; a location change is handled first and the
        // landscape follows when it finishes.
        var oldLocationId = engine.glModel.location.id
        val runningSelectTask = selectLocationTask
        if (runningSelectTask != null) {
            oldLocationId = runningSelectTask.locationId
        }
        if (oldLocationId != locationId) {
            // select location first and apply landscape for it later
            selectLocation(locationId, silent)
            return
        }
        var oldLandscapeId = checkNotNull(engine.wallpaperView.viewController.landscape.landscapeInfoOrNull).id
        val runningLandscapeTask = landscapeTask
        if (runningLandscapeTask != null) {
            oldLandscapeId = runningLandscapeTask.landscapeId
        }
        // Compared after LandscapeInfo.normalizeId, unlike the raw comparison in updateLandscape.
        if (LandscapeInfo.normalizeId(oldLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
            return
        }
        if (selectLocationTask != null) {
            // landscape will be loaded after selecting location is completed
            return
        }
        startLandscapeTask(landscapeId, silent)
    }

    private fun scheduleLandscapeLoad(silent: Boolean) {
        // The random handler is attached and the current random landscape marked as seen only when
        // "#random" is chosen and the engine is not paused; otherwise the handler is detached. The
        // resolved id is then applied on the GL thread, and nothing is applied before GL preload.
        val locationId = this.locationId ?: "#home"
        val lm = YoModel.landscapeManager
        val landscapeId = lm.findLandscapeIdForLocationId(locationId)
        val randomController = lm.randomController
        val isHandlerAdded = randomController.onSwitch.hasHandler(randomChangeHandler)
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!isHandlerAdded) {
                randomController.onSwitch.add(randomChangeHandler)
            }
            randomController.seeCurrent()
        } else if (isHandlerAdded) {
            randomController.onSwitch.remove(randomChangeHandler)
        }
        val landscapeId2 = lm.resolveLandscapeId(landscapeId)
        engine.glThreadController.post {
            if (disposed) return@post
            if (!glStarted) {
                return@post
            }
            applyLocationAndLandscape(locationId, landscapeId2, silent)
        }
    }

    companion object {
        /**
         * JvmField makes the flag a plain static field for Java callers; it gates the debug logs
         * in init, dispose, pause and resume.
         */
        @JvmField
        var DEBUG = false
    }
}

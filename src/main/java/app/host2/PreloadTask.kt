/*
 * Runs the Android side of the startup preload. Once the main thread queue has been passed three
 * times, it sets up sound and asks the host to load its model. When the host reports back, it
 * builds the GL surface and may queue a splash ad load. Each asynchronous stage is an EmptyTask
 * added as a child and marked done when that stage completes. The surface-created event records
 * the GL thread controller and calls buildPreloadTasks. Location detection is built separately
 * when requested and can prompt for permissions on first open.
 */
package app.host2

import app.services.AnalyticsFacade
import android.widget.RelativeLayout
import app.host.startup.LocationCacheManager
import core.AppHolder
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import app.host3.Host
import app.ui.scheme.LandscapeGlView
import landscape.storage.PermissionCallback
import app.download.NetworkMonitor
import permissions.LocationPermissions
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.NamedEvent
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import app.sound.AndroidSoundManager
import surface.MainSurfaceView
import app.main.NotificationExtras
import rs.lib.mp.pixi.GlCapabilities
import build.BuildFlags
import yo.app.view.AndroidGlView
import window.PreloadTask as BasePreloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class PreloadTask(private val awin: AndroidHostController) : BasePreloadTask(awin) {
    /**
     * This is non-null only from setupGlSurface until the first handled surface-created event.
     * onSurfaceCreated uses the null state to detect a repeated event.
     */
    private var surfaceCreatedTask: Task2? = null
    private lateinit var hostLoadedTask: EmptyTask
    private lateinit var firstLocationPermissionTask: EmptyTask
    /**
     * The listener is held in a field so the same instance can be removed in onSurfaceCreated and
     * in doFinish.
     */
    private val surfaceCreatedListener = ObjectEventListener { e: Any -> onSurfaceCreated(e as NamedEvent) }
    /**
     * Assigned in setupGlSurface. createMainLoadTask reads it, so that method depends on the
     * surface already being set up.
     */
    lateinit var glSurfaceView: MainSurfaceView

    init {
        name = "MainActivity.preload task"
    }

    override fun createMainLoadTask(clientItem: String): LandscapeGlView {
        return AndroidGlView(awin, glSurfaceView, clientItem)
    }

    /**
     * Returns null when the location service or the system location setting is off. Otherwise it
     * returns a composite that holds a permission-wait task on first open, followed by the
     * geolocation task.
     */
    override fun createLocationTask(): Task2? {
        val ga = AnalyticsFacade
        ga.logEvent("create_location_autodetect_task", null)
        val context = AppHolder.instance.getContext()
        val lm = YoModel.locationManager
        val isLocationEnabledSystemSetting = BuildFlags.isLocationEnabled(context)
        val isLocationAvailable = lm.getGeoLocationMonitor().locationService.isAvailable() && isLocationEnabledSystemSetting
        if (!isLocationAvailable) {
            ga.logEvent("location_detection_unavailable", null)
            return null
        }

        ga.logEvent("location_detection_available", null)
        val composite = Task3()
        composite.name = "GeoLocation auto-detect composite"

        // First open means the location onboarding hasn't been seen and the platform allows
        // runtime permission requests.
        val isFirstOpen = !GeneralSettings.isLocationOnboardingSeen() && BuildFlags.canRequestPermissions
        if (isFirstOpen) {
            val task = EmptyTask();
            firstLocationPermissionTask = task
            task.name = "App.myFirstLocationPermissionTask"
            composite.add(firstLocationPermissionTask)
        }
        composite.add(createGeoLocationTask(), false, "successive")

        if (isFirstOpen) {
            firstLocationPermissionTask.start()
            val permissions = LocationPermissions.getRequiredPermissions()

            // The stuck-launch timer is stopped before the permission dialog opens, and
            // windowStarted stays true until a result arrives.
            launchStuckTimer.stop()

            windowStarted = true;
            awin.requestPermissionsFor(permissions, object : PermissionCallback {
                override fun onPermissionResult(grantResults: IntArray) {
                    windowStarted = false
                    // Any result completes the task, whether granted or denied, because
                    // grantResults is not inspected.
                    firstLocationPermissionTask.done()
                }
            })
        }

        return composite;
    }

    /**
     * The surface may never have been created if the preload ends early, hence the isInitialized
     * guard before detaching the listener.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.removeListener(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        super.doInit()
        val afterScreenDrawnTask = EmptyTask()
        // afterIdleWait runs when this task finishes, and it continues only if the task succeeded.
        afterScreenDrawnTask.onFinishCallbackFun = ::afterIdleWait
        add(afterScreenDrawnTask)

        // the task is finished after three passes of the main thread queue
        Platform.getMainThreadController().enqueue {
            Platform.getMainThreadController().enqueue {
                Platform.getMainThreadController().enqueue {
                    // After cancellation this task is left not done.
                    if (!isCancelled) {
                        afterScreenDrawnTask.done()
                    }
                }
            }
        }
    }

    /**
     * hostLoadedTask is added as a child before the asynchronous model load starts. completeLoad
     * marks it done when the host calls back.
     */
    private fun afterIdleWait(e: TaskEvent) {
        if (e.task.isSuccess) {
            initSoundSettings()

            hostLoadedTask = EmptyTask()
            add(hostLoadedTask)

            Host.shared.loadModel(object : HostTask {
                override fun run() {
                    // The host can call back after the preload was cancelled, and in that case no
                    // surface or ad task is created.
                    if (isCancelled) {
                        return
                    }
                    completeLoad()
                }
            })
        }
    }

    private fun initSoundSettings() {
        win.setSoundEnabled(true)

        win.soundManager = AndroidSoundManager(awin.context, "sound")
    }

    /**
     * hostLoadedTask is completed last. By then the surface-created task and any splash ad task
     * have already been added as children.
     */
    private fun completeLoad() {
        setupGlSurface()
        maybeAddSplashAd()
        awin.onHostLoaded()

        hostLoadedTask.done()
    }

    /**
     * On a free license outside demo mode, this starts the guide overlay. It then adds a splash ad
     * load task only if every check below passes.
     */
    private fun maybeAddSplashAd() {
        val win = this.win
        // A launch count of 1 marks the very first launch.
        val isFirstLoad = win.getLaunchCount() == 1
        if (isFirstLoad) {
            YoModel.ad.consentController
        }
        if (YoModel.licenseManager.isFree()) {
            val theme = DebugFlags.isDemoMode
            if (!theme) {
                awin.startGuideOverlay()
            }
        }

        val licenseManager = YoModel.licenseManager
        // Any one of these conditions skips the ad: a paid or trial license, ads unavailable, not
        // the first launch, a no-ads debug flag, a location cache purge, or demo mode.
        if (!licenseManager.isFree() ||
            !YoModel.isAdsAvailable ||
            licenseManager.isTrial() ||
            win.getLaunchCount() != 1 ||
            DebugFlags.noAds ||
            DebugFlags.noSplashAd ||
            LocationCacheManager.purging ||
            DebugFlags.isDemoMode
        ) {
            return
        }

        val ads = YoModel.ad
        ads.consentController

        // checkNotNull throws IllegalStateException if the window has no state yet.
        val state = checkNotNull(win.windowState)
        if (!ads.canRequestAds ||
            !YoModel.remoteConfig.toShowPostSplashInterstitial() ||
            GeneralOptions.getToSkipPostSplashInterstitial() ||
            !state.isInterstitialAllowed
        ) {
            return
        }
        val activity = awin.activity
        val intent = activity.intent
        // Launches opened from a Firebase notification don't get the splash ad.
        if (NotificationExtras.isFirebaseNotification(intent)) {
            return
        }

        val network = NetworkMonitor.isConnected()
        if (!network) {
            return
        }

        val isDisplayExpired = awin.isPsiDisplayExpired()
        if (!isDisplayExpired) {
            return
        }

        awin.splashAdPending = true
        val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_load_timeout_sec")
        val splashAdLoadTask = NativeSplashAdLoadTask(ads.nativeSplashOwner)
        splashAdLoadTask.name = "psi"
        // Remote config gives the timeout in seconds, so a value of 8 becomes 8000 ms.
        splashAdLoadTask.timeoutMs = timeoutSec * 1000
        val interruptOnFailure = true
        add(splashAdLoadTask, interruptOnFailure)
    }

    /**
     * Adds a full-size GL surface to the host container, with optional debug overrides for its
     * size. It also opens a "Surface Created" child task that onSurfaceCreated completes.
     */
    private fun setupGlSurface() {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val testViewWidth = DebugFlags.overrideWidth
        // A value of -1 means no override. For example, overrideWidth 720 fixes the width at 720
        // pixels while the height stays MATCH_PARENT.
        if (testViewWidth != -1) {
            params.width = testViewWidth
        }

        val testViewHeight = DebugFlags.overrideHeight
        if (testViewHeight != -1) {
            params.height = testViewHeight
        }

        glSurfaceView = MainSurfaceView(awin)
        if (DebugFlags.debugRender) {
            glSurfaceView.renderer.setRenderContext(awin.getRenderContext())
            glSurfaceView.setDebugFlags(3)
        }

        val container = awin.container
        container.addView(glSurfaceView, params)

        // The task is started and added before the listener is attached, so it already exists
        // whenever the event fires.
        val task = EmptyTask()
        task.name = "Surface Created"
        task.start()
        add(task)
        surfaceCreatedTask = task

        glSurfaceView.onSurfaceCreated.addListener(surfaceCreatedListener)
    }

    /**
     * The listener is removed first so this handler runs once per attach. Completing the surface
     * task is handed to the main thread controller.
     */
    private fun onSurfaceCreated(e: NamedEvent) {
        glSurfaceView.onSurfaceCreated.removeListener(surfaceCreatedListener)
        Log.i("win.preload.onGLSurfaceCreated(), threadController=" + glSurfaceView.threadController)
        Log.i(GlCapabilities.getDebugInfo())
        win.glThreadController = glSurfaceView.threadController

        buildPreloadTasks()
        Platform.getMainThreadController().call {
            // surfaceCreatedTask is cleared after it is completed, so null here means the event
            // arrived a second time.
            if (surfaceCreatedTask == null) {
                Log.error("onGLSurfaceCreated() called for the second time")
                return@call
            }
            if (isCancelled) {
                return@call
            }
            surfaceCreatedTask?.done()
            surfaceCreatedTask = null
        }
    }
}

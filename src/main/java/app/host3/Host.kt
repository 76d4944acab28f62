package app.host3

import widget.getWidgetRepository
import yo.widget.WidgetRepository
import app.widget3.WidgetHost
import android.app.Application
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import app.host.startup.LocationCacheManager
import ads.AndroidInterstitialOwner
import ads.AndroidRewardedVideoOwner
import ads.network.Advertising
import payments.BillingService
import app.platform.AsyncAccessor
import app.download.OkHttpUtil
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import app.valrefen.ValreFenNotificationController
import build.BuildFlags
import geolocation.AndroidLocationService
import core.AppHolder
import core.DebugFlags
import core.DeviceProfile
import core.HostTask
import core.Platform
import rs.lib.mp.event.Signal
import yo.host.service.NotificationsController
import yo.host.service.OngoingNotificationController
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.options.Options
import yo.widget.WidgetSelectionController
import yo.notification.rain.RainNotificationController

/**
 * The application host of the main process: holds the application context, the locale and the
 * activity lifecycle state, and runs the tasks that wait for the model until the host load
 * (started by [startup.HostStartup]) has finished. Activities wait on it as an [AsyncAccessor].
 */
object Host : AsyncAccessor {
    /**
     * The host itself, for callers that reach it through its shared instance.
     */
    @JvmField
    val shared: Host = this

    /**
     * The host as the access an activity waits on; the names are the ones its activities use.
     */
    @JvmStatic
    val instance: Host
        get() = this

    @JvmField
    val hostConfig: AsyncAccessor = this

    @JvmStatic
    fun getHostConfig(): AsyncAccessor = hostConfig

    @JvmStatic
    val defaultConfig: AsyncAccessor
        get() = this

    @JvmStatic
    val activityConfig: AsyncAccessor
        get() = this

    @JvmStatic
    val screenId: AsyncAccessor
        get() = this

    @JvmStatic
    val tvMode: AsyncAccessor
        get() = this

    private var application: Application? = null

    lateinit var localeController: LocaleManager
        private set

    val appLifecycleCallbacks = ActivityLifecycleTracker()

    /**
     * Where the screens the user sees are reported.
     */
    val analytics: AnalyticsFacade.AnalyticsDelegate
        get() = AnalyticsFacade

    /**
     * Tells the workers whether the app is in the background.
     */
    val applicationBackgroundMonitor: ActivityLifecycleTracker
        get() = appLifecycleCallbacks

    /**
     * Dispatched when a live wallpaper session of the app starts.
     */
    val sessionStartEvent = Signal()

    /**
     * Dispatched when a live wallpaper session of the app ends.
     */
    val sessionEndEvent = Signal()

    var isLoadFinished = false
        private set

    /**
     * Keeps the ongoing weather notification running, in a foreground service or standalone.
     */
    val ongoingNotificationService: OngoingNotificationController? by lazy { OngoingNotificationController() }

    /**
     * Shows the ongoing weather notification.
     */
    val notificationsController: NotificationsController? by lazy { NotificationsController(context) }

    /**
     * The morning rain warning.
     */
    val rainNotificationController: RainNotificationController by lazy { RainNotificationController(context) }

    /**
     * The notification of a temperature leap between today and tomorrow.
     */
    lateinit var valreFenNotificationController: ValreFenNotificationController
        private set

    /**
     * Keeps the weather download works in line with the locations that need weather.
     */
    val weatherDownloadWorksController: WeatherDownloadWorksController by lazy { WeatherDownloadWorksController() }

    var locationCacheManager: LocationCacheManager? = null
        private set

    private val pendingTasks = ArrayList<HostTask>()

    /**
     * True once [attachApplication] has run; configuration changes before that are dropped.
     */
    val isInitialized2: Boolean
        get() = application != null

    @get:JvmName("context")
    val context: Context
        get() = checkNotNull(application) { "Host not attached" }

    @get:JvmName("model")
    val model: YoModel
        get() = YoModel

    override val isReady: Boolean
        get() = isLoadFinished

    @JvmStatic
    fun instance(): Host = this

    @JvmStatic
    fun getContext(): Context = context

    @JvmStatic
    fun getModel(): YoModel = YoModel

    /**
     * Attaches the application of the main process. Another application object in the same class
     * space is a new process in the app's terms (Robolectric makes one per test): what the host
     * held for the previous one is dropped, and the model's options start fresh. Analytics and
     * crash reports go to their services from here on.
     */
    fun attachApplication(application: Application) {
        val previous = this.application
        check(previous !== application) { "Host already attached" }
        if (previous != null) {
            previous.unregisterActivityLifecycleCallbacks(appLifecycleCallbacks)
            isLoadFinished = false
            locationCacheManager = null
            pendingTasks.clear()
        } else {
            // The model loads the remote config's defaults once in the class space (its load task
            // runs once), so the remote config is kept for later application objects.
            YoModel.remoteConfig = YoRemoteConfig(ServiceFactory().createDataSource())
            YoModel.billingService = BillingService()
        }
        this.application = application
        YoModel.options = Options()
        AppHolder.attach(application)
        // The device's location service, one for all windows, set before the model's start (which
        // watches it when geo location is on) and the first start's onboarding ask for it
        YoModel.locationManager.getGeoLocationMonitor().locationService = AndroidLocationService(application)
        DeviceProfile.setTvMode(BuildFlags.isTv(application))
        // A debuggable build (aapt's --debug-mode) is a debug build.
        DebugFlags.isDebug = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Covers and thumbnails load, once in the class space, through a client that reaches the
        // servers' hosts as the app's own requests do.
        if (previous == null) {
            Picasso.setSingletonInstance(Picasso.Builder(application).downloader(OkHttp3Downloader(OkHttpUtil.createClientBuilder(false).build())).build())
        }
        AnalyticsFacade.setService(FirebaseAnalyticsTracker())
        CrashlyticsFacade.setCrashlytics(CrashlyticsReporter())
        YoAdvertisingAccess.setAdvertising(Advertising("admob"))
        YoAdvertisingAccess.setPrimaryAdvertising(YoAdvertisingAccess.getAdvertising())
        YoModel.ad.yandexAdvertising = Advertising("yandex")
        YoModel.ad.rewardedVideoOwner = AndroidRewardedVideoOwner()
        YoModel.ad.interstitialOwner = AndroidInterstitialOwner()
        YoModel.ad.nativeSplashOwner = yo.lib.mp.model.ad.NativeSplashAdOwner(core.AdContext(application), yo.lib.mp.model.YoAdvertising.ADMOB_EXIT_NATIVE_ID)
        application.registerActivityLifecycleCallbacks(appLifecycleCallbacks)
        localeController = LocaleManager()
        valreFenNotificationController = ValreFenNotificationController(application)
    }

    /**
     * The host's part of the load once the model has loaded: keeps the location cache manager,
     * starts the model and the watcher of its saves, the notification controllers that follow
     * the loaded options, and the weather download works.
     */
    fun initWithModel(locationCacheManager: LocationCacheManager) {
        this.locationCacheManager = locationCacheManager
        YoModel.start()
        // The regional config follows the fetch policy that the remote config has just applied.
        Platform.get().runOnBackground { RuConfigDownloadWorker.downloadIfNeeded() }
        YoModel.saveWatcher.start()
        ongoingNotificationService?.onOptionsLoaded()
        rainNotificationController.start()
        valreFenNotificationController.start()
        weatherDownloadWorksController.start()
    }

    /**
     * True while the app's live wallpaper is the one the system shows.
     */
    fun hasActiveSessions(): Boolean {
        val info = WallpaperManager.getInstance(context).wallpaperInfo ?: return false
        return info.packageName == context.packageName
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        localeController.handleConfigurationChange(newConfig)
        orientationListeners.forEach { it.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) }
    }

    /**
     * Runs the task at once when the host load has finished, otherwise when it finishes.
     */
    @JvmStatic
    fun loadModel(task: HostTask) {
        if (isLoadFinished) {
            task.run()
            return
        }
        pendingTasks.add(task)
    }

    @JvmStatic
    fun runWhenReady(task: HostTask) {
        loadModel(task)
    }

    override fun whenReady(task: HostTask) {
        loadModel(task)
    }

    /**
     * Marks the host load finished and runs the tasks that waited for it, in order.
     */
    fun onLoadFinished() {
        check(!isLoadFinished) { "Host load already finished" }
        isLoadFinished = true
        val tasks = ArrayList(pendingTasks)
        pendingTasks.clear()
        for (task in tasks) {
            task.run()
        }
    }

    val widgetSelectionController = WidgetSelectionController()

    /**
     * Dispatched when the screen turns on.
     */
    val screenOnEvent: Signal by lazy { screenSignal(Intent.ACTION_SCREEN_ON) }

    /**
     * Dispatched when the screen turns off.
     */
    val screenOffEvent: Signal by lazy { screenSignal(Intent.ACTION_SCREEN_OFF) }

    private fun screenSignal(action: String): Signal {
        val signal = Signal()
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                signal.dispatch(null)
            }
        }, IntentFilter(action))
        return signal
    }

    /** The home-screen widgets the user placed. */
    fun getWidgetController(): WidgetRepository = getWidgetRepository()

    /** True while the app's live wallpaper is the one the system shows. */
    fun isWallpaperActive(): Boolean = hasActiveSessions()

    /** Told when the screen turns between portrait and landscape; the value is true in portrait. */
    fun interface OrientationListener {
        fun onOrientationChanged(isPortrait: Boolean)
    }

    private val orientationListeners = mutableListOf<OrientationListener>()

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    /** The placed widgets' controllers. */
    val widgetHelper: WidgetHost by lazy { WidgetHost(context) }
}

/*
 * Holds the app-wide model as one singleton: the managers and repositories for locations,
 * landscapes, licensing, billing, options, radar and widgets, plus store and build flags that
 * switch features on or off. LoadTask drives startup loading. It adds locations, landscapes,
 * locale, options and remote config as subtasks, then runs a final callback that handles first
 * launch and sets up networking and server endpoints through initYoServers. After it finishes,
 * loadTask is cleared. start() separately starts the long-lived managers and the remote config, in
 * a fixed order.
 */
package yo.lib.mp.model

import app.platform.TaskAccess as AsyncAccess
import core.DebugFlags
import core.Log
import host.AppSettings
import build.BuildFlags
import i18n.Localizer
import payments.BillingService
import random.RandomGenerator
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task3 as CompositeTask
import rs.lib.mp.task.TaskEvent
import app.services.AnalyticsFacade
import app.services.PlatformBridge
import startup.AppInit
import units.TemperatureFormatter
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeDocumentsRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.weather.MomentWeather
import widget.getWidgetRepository
import yo.widget.WidgetRepository

object YoModel {
    const val LOCATION_BETA_SERVER_NAME = "beta-location"
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val SERVER_CLIENT_ID = "android"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val BETA_SERVER_NAME = "beta"
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L

    const val ORIGINAL_ROOT_DOMAIN = "weatherapp.example"

    /**
     * Created only by the billingService setter and otherwise stays null, which is why start()
     * uses a safe call and requireBillingController throws.
     */
    var billingController: BillingController? = null

    // The service itself is not kept, it is only wrapped into a new billing controller.
    var billingService: BillingService? = null
        set(value) {
            // Assigning null throws, and so does a second assignment, because the controller can
            // be created only once.
            checkNotNull(value)
            check(billingController == null)
            billingController = BillingController(value)
        }

    @JvmField
    var debugSeasonId: String? = null

    lateinit var options: Options

    @JvmStatic
    val settings: AppSettings = AppSettings

    /**
     * Created eagerly and set to null by LoadTask.doAfterFinish when loading ends, so later
     * readers see null.
     */
    var loadTask: LoadTask? = LoadTask()

    private val fileRepository = LandscapeFileRepository()
    private val documentsRepository = LandscapeDocumentsRepository()

    /**
     * Where a new landscape of the user's goes: the storage folder once it is set up (where "My
     * landscapes" lists them then), the app's files before that.
     */
    val landscapeDiskRepository: LandscapeDiskRepository
        get() = if (YoStorage.landscapeStorage.isInitialized()) documentsRepository else fileRepository

    @JvmField
    var remoteConfig: YoRemoteConfig = YoRemoteConfig(PlatformBridge.NoopPlatformBridge())

    val locationManager: LocationManager = LocationManager()

    val landscapeManager: LandscapeManager = LandscapeManager()

    val licenseManager = LicenseManager()

    @JvmField
    val landscapeRepo = LandscapeRepository()

    val showcaseRepo = LandscapeShowcaseRepository()

    val appdataRepo = AppdataRepository()

    val weatherResponseMonitor = WeatherResponseMonitor()

    val saveWatcher = YoModelSaveWatcher()

    @JvmField
    val billingModel = BillingModel()

    val radar = YoRadar()

    /**
     * The home-screen widgets and their look, kept in the options.
     */
    val widgetManager: WidgetRepository
        get() = getWidgetRepository()

    @JvmField
    val ad = YoAdvertising()

    var edition: Edition = Edition.FREE
        get() {
            return field
        }
        set(value) {
            // Reassigning the current edition returns early, so updateUnlimited runs only on a
            // real change.
            if (field == value) return
            field = value
            licenseManager.updateUnlimited()
        }

    @JvmField
    var store: Store = Store.PLAY_STORE

    @JvmField
    var debugWeather: MomentWeather? = MomentWeather()

    @Suppress("ktlint:standard:max-line-length")
    @JvmField
    val SUPPORTED_LANGUAGES: Array<String> =
        arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv",
            "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko",
            "chs", "cht", "vi", "be", "he", "hy", "uz",
        )

    @JvmStatic
    fun buildAsyncAccess(): AsyncAccess {
        // Wraps the current loadTask in a fresh composite so callers can wait on startup loading;
        // loadTask is null once loading has finished, and it is passed to addOrNot as is.
        val task = CompositeTask()
        task.addOrNot(loadTask)
        return AsyncAccess(task)
    }

    /**
     * Throws until the billingService setter has run.
     */
    fun requireBillingController(): BillingController = checkNotNull(billingController)

    @JvmStatic
    val areNotificationsAvailable: Boolean
        get() = !isSberDevice && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val areWidgetsAvailable: Boolean
        get() = !isSberDevice && store !== Store.AMAZON && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isAdsAvailable: Boolean
        get() = !isSberDevice && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isAlarmClockSupported: Boolean
        get() = !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isAppUpdateAvailable: Boolean
        get() = store === Store.PLAY_STORE || store === Store.HUAWEI || isRustore

    @JvmStatic
    val isAuthorLandscapesSupported: Boolean get() = !isSberDevice

    @JvmStatic
    val isDaydreamAvailable: Boolean
        get() = !isSberDevice && store !== Store.AMAZON && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isEmailAvailable: Boolean
        get() = !isSberDevice && !BuildFlags.isEmailRestricted()

    @JvmStatic
    val isFree: Boolean
        get() = edition === Edition.FREE

    @JvmStatic
    val isLandscapeLockingEnabled: Boolean
        get() {
            // Checks run in order: the device stores and one TV store turn locking off outright,
            // and otherwise the feature-limited build flag decides.
            if (isSberDevice) return false
            if (store === Store.RUSTORE_TV) return false
            return !BuildFlags.isFeatureLimited()
        }

    @JvmStatic
    val isMapAvailable: Boolean
        get() = !isSberDevice && store !== Store.AMAZON && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isParallaxAvailable: Boolean
        get() = !isSberDevice

    @JvmStatic
    val isRateAvailable: Boolean get() = !isSberDevice

    @JvmStatic
    val isSaleAvailable: Boolean
        get() = !isSberDevice && !BuildFlags.isFeatureLimited() && store !== Store.APPBAZAR

    @JvmStatic
    val isShareAvailable: Boolean
        get() = !isSberDevice && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isUserAuthAvailable: Boolean get() = !isSberDevice && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val isWallpaperAvailable: Boolean
        get() = !isSberDevice && store !== Store.AMAZON && !BuildFlags.isFeatureLimited()

    @JvmStatic
    val SAVE_AUTHORED_LANDSCAPE_TO_FILES_FIRST: Boolean
        get() = DebugFlags.isDebug

    @JvmStatic
    val rootDomain: String
        get() {
            // Resolution order: a user-set domain wins outright; otherwise the stored server
            // domain; otherwise the remote config's root_domain; otherwise ORIGINAL_ROOT_DOMAIN.
            // Example: with no user domain, a stored domain equal to the original and a null
            // remote value, the result is ORIGINAL_ROOT_DOMAIN.
            var rootDomain: String? = GeneralSettings.getServerRootDomain()
            // A stored value equal to the original counts as unset, so the remote config can still
            // override it.
            if (ORIGINAL_ROOT_DOMAIN == rootDomain) rootDomain = null
            val userRootDomain = GeneralSettings.getUserRootDomain()
            if (userRootDomain != null) return userRootDomain

            if (rootDomain == null) {
                rootDomain = remoteConfig.getString("root_domain")
            }
            if (rootDomain == null) return ORIGINAL_ROOT_DOMAIN
            return rootDomain
        }

    @JvmStatic
    val toAvoidStoreLinking: Boolean get() = isSberDevice || store === Store.APPLAND

    @JvmStatic
    val toForceFullScreenActivities: Boolean
        get() = isSberDevice

    private fun randomiseLocationServerName(): String {
        val r = RandomGenerator.Default.nextDouble()
        // An r below 0.5, such as 0.3, picks LOCATION_SERVER_NAME1, while 0.7 picks
        // LOCATION_SERVER_NAME2.
        return if (r < 0.5) LOCATION_SERVER_NAME1 else LOCATION_SERVER_NAME2
    }

    private fun randomiseYoServerName(): String {
        val r = RandomGenerator.Default.nextDouble()
        // Splits r at quarters: 0.1 gives SERVER_NAME2, 0.3 gives SERVER_NAME3, 0.6 gives
        // SERVER_NAME4 and 0.9 gives SERVER_NAME1.
        return if (r < 0.25) SERVER_NAME2 else (if (r < 0.5) SERVER_NAME3 else (if (r < 0.75) SERVER_NAME4 else SERVER_NAME1))
    }

    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
        // Skipped when no billing service was set, since the controller exists only after that
        // setter ran.
        billingController?.start()
        weatherResponseMonitor.start()
        licenseManager.start()
        remoteConfig.start()
    }

    fun initYoServers() {
        // Later assignments override earlier ones: first the random pick, then the beta name, then
        // the limited-debug name and client id, then the beta debug option, which wins when it is
        // set.
        var serverClientId = GeneralSettings.clientId
        var serverName = randomiseYoServerName()
        if (DebugFlags.isBeta) {
            serverName = BETA_SERVER_NAME
        }
        if (BuildFlags.isFeatureLimited() && DebugFlags.isDebug) {
            serverName = "mobile1"
            serverClientId = "tester"
        }
        if (DebugFlags.isBeta) {
            val serverNameOption = DebugOptions.yoServerName
            if (serverNameOption != null) serverName = serverNameOption
        }
        YoServer.instantiate(serverName, serverClientId)
        YoServer.version = 4
        val params = YoServer.params
        params.setParam("client", SERVER_CLIENT_ID)
        params.setParam("build", BuildFlags.getBuildVersion())
        // The hms key is set with a null value for one store only. The params are then turned into
        // a key-to-value map for LandscapeServer so both servers send the same defaults.
        if (store === Store.HUAWEI) params.setParam("hms", null)
        LandscapeServer.setDefaultParams(params.keys().associateWith { params[it] })
        var locationServerName = randomiseLocationServerName()
        // Beta builds that are not debug builds use the beta location server, while debug betas
        // keep the random pick.
        if (DebugFlags.isBeta && !DebugFlags.isDebug) {
            locationServerName = LOCATION_BETA_SERVER_NAME
        }
        YoServer.setLocationServerName(locationServerName)
    }

    val isRussianStore: Boolean
        get() =
            isRustore || store === Store.RUMARKET || store === Store.NASHSTORE || store === Store.APPBAZAR || isSberDevice

    val isRustore: Boolean get() = store === Store.RUSTORE || store === Store.RUSTORE_TV

    val isSberDevice: Boolean get() = store === Store.SBER || store === Store.SBER_PORTAL

    /**
     * Composite startup load. The is* switches decide in doInit which subtasks are added, and
     * isLandscapes is read again in the final callback, so set them before the task initialises.
     */
    class LoadTask : CompositeTask() {
        var isLocale = true
        var isOptions = true
        var isLocations = true
        var isLandscapes = true
        var isRemoteConfig = true

        private fun firstLaunchInitUnitSystem() {
            TemperatureFormatter.selectUnitSystem(TemperatureFormatter.getDefaultUnitSystem())
            // Needs YoModel.options initialised; doInit guarantees that only when isOptions is
            // true, and otherwise this lateinit read throws.
            YoModel.options.invalidate()
        }

        private fun handleFirstLaunch() {
            // Recording installVersion marks first launch as handled, because the final callback
            // in doInit calls this only while installVersion is null.
            GeneralOptions.installVersion = BuildFlags.getVersionName()
            GeneralOptions.installVersionCode = BuildFlags.getVersionCode()
            firstLaunchInitUnitSystem()
            AnalyticsFacade.logEvent("host_first_launch", null)
        }

        override fun doAfterFinish() {
            YoModel.loadTask = null
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            YoModel.licenseManager.updateUserOrigin()
        }

        override fun doInit() {
            Log.i("LoadTask.doInit()")
            // Startup loading cannot be cancelled.
            isCancellable = false
            // Only the free edition, as read at init, hands the billing model to the license
            // manager.
            if (YoModel.isFree) {
                YoModel.licenseManager.billingModel = YoModel.billingModel
            }
            add(CallbackTask { Log.i("launchCount=" + YoModel.settings.getLong("launchCount")) }, false, "successive")
            if (isLocations) {
                addOrNot(YoModel.locationManager.loadTask, true)
            }
            if (isLandscapes) {
                addOrNot(YoModel.landscapeRepo.loadTask)
            }
            if (isLocale) {
                addOrNot(Localizer.loadTask, true)
            }
            if (isOptions) {
                // Options are created only if nothing assigned them earlier, so a pre-set instance
                // is kept and its load task is added.
                if (!YoModel::options.isInitialized) {
                    YoModel.options = Options()
                }
                addOrNot(YoModel.options.loadTask)
            }
            if (isRemoteConfig) {
                // Defaults come from the XML resource located by YoModelHelper, whose locator
                // needs the app context.
                add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            }
            add(
                CallbackTask {
                    if (isLandscapes) {
                        YoModel.landscapeManager.readJson()
                    }
                    if (GeneralOptions.installVersion == null) {
                        handleFirstLaunch()
                    }
                    YoModelHelper.initNetworking()
                    YoModel.initYoServers()
                    // limited debug builds pretend to be a fixed release build
                    if (BuildFlags.isFeatureLimited() && DebugFlags.isDebug) {
                        // After initYoServers this rewrites the client and build params to a fixed
                        // build string and pushes them to LandscapeServer again, replacing the
                        // real build version set there.
                        DebugFlags.isEmulatedBuild = true
                        val params = YoServer.params
                        params.setParam("client", SERVER_CLIENT_ID)
                        params.setParam("build", "2.31.3")
                        LandscapeServer.setDefaultParams(params.keys().associateWith { params[it] })
                        Log.i("params.client=" + params.getParam("client"))
                    }
                },
                false,
                "successive",
            )
        }
    }

    /** Sends the user's issue report; the main screen sets it. */
    lateinit var issueReporter: window.ReportBuilder
}

package app.main

import android.app.Activity
import app.tablet.RadarButton
import yo.lib.mp.model.YoRemoteConfig
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import app.activity.ActivityUtils
import build.BuildFlags
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.host.ActivityResultController
import app.host.BackHandlingFragment
import app.host3.RadarNotifier
import core.Log
import i18n.Localizer
import intents.IntentHandler
import landscape.storage.PermissionCallback
import window.AppWindow
import window.WizardHandlerBase
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import yo.lib.mp.model.options.GeneralOptions
import ui.ReportWeatherDialog
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import picker.PickLocationResult
import platform.PlatformSettings
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.location.ui.mp.search.LocationSearchFragment

/**
 * The main screen: shows the wait screen until the host has loaded the model and the landscape
 * window ([FragmentBridge]) has loaded its landscape, then the window. It owns the controllers of
 * the screen, the back callbacks, the options menu, the requested orientation and the permission
 * requests, and hands the app's intents to their handlers.
 */
class MainFragment : BaseFragment() {
    @JvmField
    val backCallbacks = BackCallbacks()

    val activityResultController = ActivityResultController()

    lateinit var hostController: FragmentBridge
        private set

    /**
     * The main screen's window.
     */
    val win: AppWindow
        get() = hostController

    val mainController: AppWindow
        get() = hostController

    lateinit var overflowMenuController: OverflowMenuController
        private set

    lateinit var shareController: ShareController
        private set

    lateinit var landscapeOrganizer: LandscapeOrganizerController
        private set

    lateinit var calreNoController: CalreNoController
        private set

    lateinit var testController: TestController
        private set

    private lateinit var landscapeFileController: LandscapeFileController

    /**
     * The store's in-app update, where the store offers one.
     */
    var helpController: AppUpdateController? = null
        private set

    private lateinit var notificationHandler: NotificationHandler
    private lateinit var alarmController: MainAlarmController
    private lateinit var appIndexer: AppIndexer
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var backStackController: BackStackController
    private lateinit var waitView: View

    /**
     * When the screen was created, in ms; the alarm measures the wake-up from it.
     */
    var wakeTime = 0L
        private set

    /**
     * The orientation the window asks for; applied to the activity at once.
     */
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        set(value) {
            field = value
            requireActivity().requestedOrientation = value
        }

    private var destroyed = false

    /**
     * The landscape link the app was started with, opened once the main screen shows.
     */
    private var pendingLandscapeUrl: String? = null

    /**
     * The details of the place picked last as home, until they have fixed it.
     */
    private var homeInfoTask: LocationInfoLoadTask? = null

    private val onLandscapeLoaded: (Any?) -> Unit = {
        showMainScreen()
    }

    /**
     * True once the window has loaded its landscape.
     */
    fun isAppReady(): Boolean = isCreated && hostController.isLandscapeLoaded

    /**
     * True once the fragment is destroyed.
     */
    fun isDestroyed(): Boolean = destroyed

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        wakeTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        waitView = view.findViewById(R.id.wait_screen)
        val mainContent = view.findViewById<FrameLayout>(R.id.main_content)
        val intent = requireActivity().intent
        // A turned screen shows the place it showed: its intent was handled before the turn.
        val isRecreated = (requireActivity() as MainActivity).isRecreated
        val intentParser = IntentParser()
        // A bad intent only shows a toast; the screen starts with whatever the parser holds.
        try {
            if (!isRecreated) intentParser.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(requireActivity(), Localizer.get("Error"), Toast.LENGTH_SHORT).show()
        }

        val bridge = FragmentBridge(this, mainContent)
        bridge.container = mainContent
        bridge.savedMomentState = intentParser
        bridge.landscapeLoadedEvent.add(onLandscapeLoaded)
        hostController = bridge
        YoModel.issueReporter = app.host2.DebugInfoProvider(bridge)

        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        landscapeOrganizer = LandscapeOrganizerController(this)
        calreNoController = CalreNoController(landscapeOrganizer)
        testController = TestController(this)
        landscapeFileController = LandscapeFileController(this)
        if (YoModel.isAppUpdateAvailable) {
            helpController = AppUpdateController(this)
        }
        notificationHandler = NotificationHandler(this)
        alarmController = MainAlarmController(this)
        appIndexer = AppIndexer(this)
        analyticsTracker = AnalyticsTracker(this)
        backStackController = BackStackController(bridge)

        analyticsTracker.trackReferrer(intent)
        app.host2.AppCenterLauncher.startAppCenter(this)
        bridge.initialize()
        checkNotNull(bridge.loadTask).start()
        setCreated(true)
        if (!isRecreated) handleIntent(intent, false, intentParser)
        return view
    }

    private fun showMainScreen() {
        if (destroyed) return
        Log.i("MainFragment.showMainScreen()")
        waitView.visibility = View.GONE
        landscapeOrganizer.restoreIfPending()
        pendingLandscapeUrl?.let { calreNoController.openFromUrl(it) }
        pendingLandscapeUrl = null
        win.guideHost.startFirstGuide2()
        openUriIfRequested(hostController.windowState)
        analyticsTracker.trackSettings()
        RadarNotifier().notifyRadarForHome()
    }

    /**
     * A landscape file the intent asked for is opened once the window shows its landscape.
     */
    private fun openUriIfRequested(state: IntentHandler?) {
        val uri = state?.uriToOpen ?: return
        state.openUri(null)
        landscapeFileController.open(uri)
    }

    /**
     * Hands an intent to its handler: a notification to [NotificationHandler], an alarm to
     * [MainAlarmController], a landscape link to the landscape card, a location link to the
     * location selection. At the start it takes [parsed], the parse the window starts with.
     */
    private fun handleIntent(intent: Intent, isNew: Boolean, parsed: IntentParser? = null) {
        if (NotificationExtras.isFirebaseNotification(intent)) {
            // Its guides read the window's game controller, which the window's preload sets.
            if (isAppReady()) notificationHandler.handleIntent(intent)
            else hostController.landscapeLoadedEvent.addOnce { notificationHandler.handleIntent(intent) }
            return
        }
        if (ALARM_ACTION == intent.action) {
            onAlarmStart()
            return
        }
        val url = intent.dataString
        if (Intent.ACTION_VIEW == intent.action && url != null && isLandscapeLink(url)) {
            // The card opens over the main screen: at the app's start, once that is shown.
            if (isAppReady()) calreNoController.openFromUrl(url) else pendingLandscapeUrl = url
            return
        }
        val parser = parsed ?: IntentParser()
        try {
            if (parsed == null) parser.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Log.w("MainFragment.handleIntent(): " + e.message)
            return
        }
        if (isAppReady()) openUriIfRequested(parser) else if (isNew && parser.uriToOpen != null) hostController.landscapeLoadedEvent.addOnce { openUriIfRequested(parser) }
        val locationId = parser.locationId ?: return
        // Once the window shows its landscape it selects the place (the selection is stored only
        // when the place's info has loaded) and the moment is set here; before, the window's start
        // takes both from the intent, and only a cached place is stored at once. A later intent may
        // come after the start has picked its place: the window selects it once it shows. A place
        // picked before, still loading, is dropped for the intent's one, the place shown among them.
        val select = { hostController.glThreadController.post { win.cancelLocationSelection(locationId); win.atomicSelectLocation(locationId, true); showMomentAt(locationId, parser) } }
        if (isAppReady()) {
            select()
            // Once places were picked, Back from the linked place goes to the one shown before it.
            if (locationId != "#home") backStackController.onLocationSelect(locationId, true)
        } else {
            if (LocationInfoCache.getOrNull(YoModel.locationManager.resolveId(locationId)) != null) openLocation(locationId)
            hostController.savedMomentState = parser
            if (isNew) hostController.landscapeLoadedEvent.addOnce { select() }
        }
    }

    /**
     * Shows the intent's moment once the window shows [locationId], so that its day and time are
     * the place's own (its today goes live), not those of the place shown before.
     */
    private fun showMomentAt(locationId: String, parser: IntentParser) {
        val location = hostController.sceneModel.location
        if (location.id == locationId) return showMoment(parser)
        location.onChange.add(object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                if (!(value.data as LocationDelta).switched) return
                location.onChange.remove(this)
                if (location.id == locationId) showMoment(parser)
            }
        })
    }

    /**
     * Shows the day and time that an intent carries, or the live moment where it asks for it.
     */
    private fun showMoment(parser: IntentParser) {
        val moment = hostController.sceneModel.momentModel.moment
        if (parser.live) moment.setToNow()
        if (parser.date != 0L) moment.localDay = parser.date
        if (parser.time != 0L) moment.localTime = moment.localDay + parser.time
        moment.apply()
    }

    private fun isLandscapeLink(url: String): Boolean {
        // The authority keeps the port that a root domain may carry.
        val authority = android.net.Uri.parse(url).authority ?: return false
        return authority == "landscape." + YoModel.rootDomain
    }

    private fun openLocation(locationId: String) {
        val locationManager = YoModel.locationManager
        locationManager.selectLocation(locationId, true)
        locationManager.apply()
    }

    fun requestPermissionsFrom(permissions: Array<String>, callback: PermissionCallback) {
        val activity = requireActivity() as MainActivity
        activity.getPermissionHelper().requestPermissions(PERMISSION_REQUEST_CODE, permissions, callback)
    }

    fun refreshMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Starts the photo landscape wizard with a photo the user picks from the gallery.
     */
    fun openGallery() {
        win.editLandscapeController.startWizard(WizardHandlerBase.Source.Gallery)
    }

    fun openCamera() {
        win.editLandscapeController.startWizard(WizardHandlerBase.Source.Camera)
    }

    fun onBeforeNativeWindowOpen() {
        hostController.beforeNativeWindowOpen()
    }

    fun onAfterNativePopupClosed() {
        hostController.afterNativeWindowClosed()
    }

    fun onAfterNativeActivityClosed() {
        hostController.afterNativeWindowClosed()
    }

    fun share() {
        shareController.share()
    }

    /**
     * True while the device can tell its location.
     */
    val isLocationAvailable: Boolean
        get() = YoModel.locationManager.getGeoLocationMonitor().locationService.isAvailable()

    /**
     * Opens the location search over the main screen; while no home is fixed it is the initial
     * home search, and the place picked there becomes home. Another pick is shown. A [state]
     * saved by a search before is taken on (its text).
     */
    fun openLocationSearch(state: Map<String, Any?>? = null) {
        val initial = !YoModel.locationManager.isFixedHomeDefined
        val search = LocationSearchFragment.newInstance(initial, false)
        state?.let { search.viewModel.restoreState(it) }
        search.viewModel.pickResults.add { result -> onLocationPicked(search, initial, result) }
        // Below Android 11 "Use current location" asks for the device's location settings.
        search.viewModel.launchRequests.add { event -> if (event.requestCode == 13) startActivity(PlatformSettings.createIntent()) }
        // A turn back to portrait opens the search again, at its layout's width, with its text.
        search.signal.add { _: Any? ->
            childFragmentManager.beginTransaction().remove(search).commit()
            openLocationSearch(LinkedHashMap<String, Any?>().also { search.viewModel.saveState(it) })
        }
        childFragmentManager.beginTransaction().add(R.id.location_search_container, search).commit()
    }

    private fun onLocationPicked(search: LocationSearchFragment, initial: Boolean, result: PickLocationResult) {
        childFragmentManager.beginTransaction().remove(search).commit()
        val locationId = result.locationId ?: return
        // A place picked as home before, its details still loading, is dropped for this pick.
        homeInfoTask?.cancel()
        if (initial && !result.isHome) {
            selectHome(locationId)
            return
        }
        if (!result.isHome) {
            // The window selects the place and stores it, with its recent, once its info has loaded.
            hostController.glThreadController.post { win.atomicSelectLocation(locationId, true) }
            backStackController.onLocationSelect(locationId, false)
            return
        }
        // A place picked before, still loading, is dropped for the home.
        hostController.glThreadController.post { win.cancelLocationSelection(locationId) }
        val locationManager = YoModel.locationManager
        locationManager.selectLocation(locationId, result.isHome)
        locationManager.apply()
    }

    /**
     * Fixes the place as home once its info is loaded.
     */
    private fun selectHome(locationId: String) {
        val request = LocationInfoRequest(locationId)
        request.clientItem = "MainFragment"
        val task = LocationInfoLoadTask(request)
        homeInfoTask = task
        task.onFinishSignal.addOnce {
            val info = task.info
            if (task.isSuccess && info != null) {
                val locationManager = YoModel.locationManager
                locationManager.selectHomeLocation(info)
                locationManager.setGeoLocationOn(false)
                locationManager.apply()
            }
        }
        task.start()
    }

    fun reportWeather() {
        hostController.nativeUi.showReportWeather()
    }

    fun requestRate() {
        hostController.nativeUi.showRateDialog()
    }

    /**
     * The five-star trick: the user picks the stars first; from five_star_trick_min_stars up the
     * store's rating follows, below it the mail to the support.
     */
    val rateDialog = RateDialog()

    inner class RateDialog {
        fun show() {
            val stars = Array(5) { "★".repeat(it + 1) }
            AlertDialog.Builder(requireContext())
                .setTitle(Localizer.get("Rate YoWindow"))
                .setItems(stars) { _, which -> onStarsPicked(which + 1) }
                .show()
        }

        private fun onStarsPicked(count: Int) {
            if (count >= YoModel.remoteConfig.getLongParameter(YoRemoteConfig.FIVE_STAR_TRICK_MIN_STARS)) {
                requestRate()
            } else {
                openHelp()
            }
        }
    }

    /** The menu's help: the issue report in issue report mode, else the help pages. */
    fun openHelp() {
        if (build.BuildFlags.isIssueReportMode()) YoModel.issueReporter.sendReport() else help.HelpController(this).show()
    }

    /** Where the guides show their dialogs. */
    fun getGuideScreen(): Activity = requireActivity()

    /** The radar button that the radar guide points at; null where the map is not available. */
    fun getRadarWeatherValidator(): RadarButton? = if (YoModel.isMapAvailable) hostController.glView.screen.radarButton else null

    /**
     * Opens the settings; they close with 1 for the full version's purchase, 7 for setting the
     * live wallpaper, 9 for the new version's download, 10 for the rating and 11 for the weather
     * settings' "Fix Weather", which opens the weather types to report.
     */
    fun openSettings() {
        activityResultController.resultEvent.add { result ->
            when (result.resultCode) {
                1 -> ActivityUtils.startSubscriptionFlow(requireActivity(), 0, -1)
                7 -> openWallpaper()
                9 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl())))
                10 -> requestRate()
                11 -> YoModel.locationManager.let { ReportWeatherDialog(requireActivity(), checkNotNull(it.resolveId(it.selectedId))).show() }
            }
        }
        val intent = Intent().setClassName(requireContext(), "yo.host.ui.options.SettingsActivity")
        activityResultController.startFromFragment(this, intent)
    }

    /**
     * Offers the app's live wallpaper to be set: the system's preview of it, or the chooser of live
     * wallpapers where no preview is offered.
     */
    fun openWallpaper() {
        val component = ComponentName(requireContext(), "yo.wallpaper.Wallpaper")
        var intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            .putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component)
        if (!build.BuildFlags.canResolveIntent(requireContext(), intent)) {
            intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
        }
        startActivity(intent)
    }

    /**
     * Shows the window's landscape [landscapeId]; [callback] runs once it is asked for.
     */
    fun selectLandscape(landscapeId: String, callback: () -> Unit) {
        hostController.selectLandscape(landscapeId, true)
        callback()
    }

    fun showMessage(title: String, message: String) {
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    fun navigateBack() {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    fun openDebugScreen() {
        DebugDialogController(overflowMenuController).show()
    }

    fun showWeatherAlert(locationId: String, report: WeatherAlertReport) {
        startActivity(Intent().setClassName(requireContext(), "yo.weather.ui.mp.WeatherAlertListActivity").putExtra("locationId", locationId))
    }

    fun refreshWeather() {
        hostController.glView.loadWeather()
    }

    fun showMenu() {
        overflowMenuController.open()
    }

    /** The weather settings; their "Fix Weather" opens the weather types to report. */
    fun showWeather() {
        hostController.nativeUi.showReportWeather()
    }

    fun hideSplash() {
        waitView.visibility = View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        requireActivity().intent = intent
        hostController.onNewIntent(intent)
        handleIntent(intent, true)
    }

    /**
     * The landscape organizer, the location search, the sky cutout page, the window's edit mode,
     * the window's game, the location back stack, then the landscape's pan or zoom take the back
     * press in that order; false, or none of them taking it, lets the activity leave.
     */
    override fun canHandleBack(): Boolean {
        // The organizer hides itself on the press and answers false: the press is still taken.
        val isOrganizerShown = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true
        if (landscapeOrganizer.handleBackPressed() || isOrganizerShown) {
            return true
        }
        val search = childFragmentManager.findFragmentById(R.id.location_search_container) as LocationSearchFragment?
        if (search != null) {
            if (!search.onBackPressed()) childFragmentManager.beginTransaction().remove(search).commit()
            return true
        }
        val cutout = childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) as BackHandlingFragment?
        if (cutout != null && cutout.handleBack()) {
            return true
        }
        if (hostController.windowMode == AppWindow.WindowMode.EDIT_LANDSCAPE) {
            return backCallbacks.runLast()
        }
        if (hostController.isServicesInitialized && hostController.gameController.handleBack()) return true
        if (backStackController.hasBackStack()) {
            // The pop selects the place gone back to; a pick still loading for another place is dropped.
            val locationId = YoModel.locationManager.selectedId
            hostController.glThreadController.post { win.cancelLocationSelection(locationId) }
            return true
        }
        if (win.uiFactory.handleBackPressed()) return true
        if (!isAppReady()) return false
        hostController.handleBackAction { handled -> if (!handled) (activity as? MainActivity)?.exitApp() }
        return true
    }

    /**
     * The alarm intent handed to the alarm controller last.
     */
    private var ringingIntent: Intent? = null

    /**
     * Rings the alarm of the screen's alarm intent once, when the landscape is there to show its
     * snooze and dismiss prompt.
     */
    override fun onAlarmStart() {
        val intent = requireActivity().intent
        if (ALARM_ACTION != intent.action || intent === ringingIntent) return
        if (!isAppReady()) {
            hostController.landscapeLoadedEvent.once { if (!destroyed) onAlarmStart() }
            return
        }
        ringingIntent = intent
        alarmController.handleAlarmIntent2(intent)
    }

    override fun onVisibilityChanged(value: Boolean) {
        setVisible(value)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result's first extra tells whether a native window was open over the main screen.
        activityResultController.handleActivityResult(requestCode, resultCode, data, arrayOf(hostController.hasNativeWindow()))
    }

    override fun onStart() {
        super.onStart()
        hostController.startApp()
        appIndexer.onStart()
    }

    override fun onResume() {
        super.onResume()
        // The settings' Full Screen (immersive mode) hides the system bars over the main screen.
        val window = requireActivity().window
        WindowCompat.getInsetsController(window, window.decorView)?.let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (GeneralOptions.isImmersiveMode) it.hide(WindowInsetsCompat.Type.systemBars()) else it.show(WindowInsetsCompat.Type.systemBars())
        }
        hostController.resumeApp()
        analyticsTracker.onResume()
    }

    override fun onPause() {
        super.onPause()
        // A ringing alarm the user leaves (back, home, the power button) is snoozed; a turned
        // screen rings it on.
        if (!requireActivity().isChangingConfigurations) alarmController.pauseAlarm()
        hostController.pauseApp()
    }

    override fun onStop() {
        super.onStop()
        hostController.stopApp()
        appIndexer.onStop()
    }

    override fun onDestroyView() {
        landscapeOrganizer.onDestroyView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        if (!isCreated) return
        hostController.landscapeLoadedEvent.remove(onLandscapeLoaded)
        overflowMenuController.detachOrientationListener()
        shareController.markDestroyed()
        testController.stop()
        notificationHandler.detach()
        alarmController.dispose()
        appIndexer.onDestroy()
        backStackController.dispose()
        win.guideHost.stop()
        hostController.dispose()
        setCreated(false)
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 3
        private const val ALARM_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
    }

    fun getPermissionController(): permissionui.PermissionRequester = (requireActivity() as MainActivity).getPermissionHelper()

    /** The app's model. */
    fun getYoModel(): YoModel = YoModel
}

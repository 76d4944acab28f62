/*
 * Shows and drives the main screen's overflow popup menu. open() first copies the current window,
 * location and device state into MenuViewModel, then inflates a layout with three fixed buttons
 * plus a list of view-model items. It sizes the list to its widest row and shows a PopupWindow in
 * the top corner on the end side. Taps go through onClick or handleItemClick to the fragment, the
 * main controller, analytics or helper controllers, and most paths then close the menu. The
 * popupWindow field is the shared open/closed state, and every close goes through dismissPopup so
 * the fragment hears of it once. init registers an orientation listener that
 * detachOrientationListener removes.
 */
package app.main

import app.host2.AndroidHostController
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import build.BuildFlags
import app.host.MenuViewModel
import time.TimeUtils
import app.activity.ActivityUtils
import popup.PopupElevation
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController
import core.Log
import core.Platform
import i18n.Localizer
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import window.AppWindow as MainController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

class OverflowMenuController(private val fragment: MainFragment) : View.OnClickListener {
    /**
     * The video capture action runs only through post on this task, so while it is null that
     * action does nothing; detachOrientationListener clears it.
     */
    private var videoCaptureTask: ThreadController? = null
    val activity: Activity
        get() = fragment.requireActivity()

    val mainFragment: MainFragment
        get() = fragment

    /**
     * Non-null only while a menu is showing. open sets it after a successful show, and
     * dismissPopup clears it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Holds the list items, shared with the adapter, plus the flags that updateMenuState writes
     * before each open.
     */
    val menuViewModel: MenuViewModel
    private val debugActions = DebugDialogController(this)
    private val surpriseActions = SurpriseMenuController(this)
    private val itemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
        handleItemClick(
            parent,
            view,
            position,
            id
        )
    }
    /**
     * Starts at 0, which differs from the portrait and landscape constants, so the first
     * configuration event always counts as a change.
     */
    private var lastOrientation = 0
    private val orientationListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onConfigurationChanged(event as ConfigurationEvent)
        }

        private fun onConfigurationChanged(event: ConfigurationEvent) {
            val orientation = event.configuration.orientation
            // A configuration change that keeps the same orientation leaves the menu open; a
            // rotation closes it.
            if (lastOrientation != orientation) {
                lastOrientation = orientation
                if (popupWindow != null) {
                    dismissPopup()
                }
            }
        }
    }

    init {
        // Scoped to the fragment, so the view model lives as long as the fragment does.
        menuViewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
        val activity = activity
        // Only a MainActivity host is listened to; under any other activity, rotation does not
        // close the menu.
        if (activity is MainActivity) {
            activity.configurationChanged.addListener(orientationListener)
        }
    }

    /**
     * Undoes the registration made in init and drops the video capture task.
     */
    fun detachOrientationListener() {
        val activity = activity
        if (activity is MainActivity) {
            activity.configurationChanged.removeListener(orientationListener)
        }
        videoCaptureTask = null
    }

    /**
     * Called directly and again from the popup's dismiss listener; only the first call closes the
     * menu, so its native window is counted closed once.
     */
    private fun dismissPopup() {
        val popupWindow = popupWindow ?: return
        // The field is cleared before dismiss(). When the dismiss listener calls back in here, the
        // first line returns, so onAfterNativePopupClosed runs only once.
        this.popupWindow = null
        popupWindow.dismiss()
        fragment.onAfterNativePopupClosed()
    }

    /**
     * Maps the city of the current main location to a chat invite link, and returns null for every
     * other city. A null result hides the chat item through isChatAvailable and makes openChat
     * record an exception.
     */
    private val chatUrl: String?
        get() {
            val resolvedId = fragment.mainController.sceneModel.location.mainResolvedId
            // A null city id from the location manager is passed through stripGnOrNull and then
            // falls to the null branch.
            val cityId = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(resolvedId))
            return when (cityId) {
                "524901" -> "https://t.me/joinchat/CHAT_INVITE_1"
                "498817" -> "https://t.me/joinchat/CHAT_INVITE_2"
                "703448" -> "https://t.me/joinchat/CHAT_INVITE_3"
                else -> null
            }
        }

    private fun handleItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The position indexes the same items list that open gave to the adapter.
        val item = menuViewModel.items[position]
        // Items of type 1 return here without acting and without closing the menu.
        if (item.type == 1) {
            return
        }
        val action = item.action
        val mainController = fragment.mainController
        // Action names are distinct, so at most one branch of these ifs and whens runs before the
        // final dismissPopup.
        if (action == "radar") {
            AnalyticsFacade.logEvent("radar_menu_action", null)
            fragment.mainController.nativeUi.toggleRadar()
        }
        if (action == "store_shots") {
            (mainController as AndroidHostController).tutorialController.open()
        }
        when (action) {
            "video_capture" -> videoCaptureTask?.post {
                startVideoCapture(
                    mainController
                )
            }
            "chat" -> openChat()
            "location_search" -> fragment.openLocationSearch()
            "landscape" -> {
                val properties = HashMap<String, Any>()
                properties["name"] = "menu_open_landscape"
                AnalyticsFacade.logEvent("action", properties)
                AnalyticsFacade.logEvent("landscape_menu_action", null)
                mainController.openLandscapeOrganizer()
            }
            "report_weather" -> fragment.reportWeather()
            "weather" -> fragment.showWeather()
        }
        if (action == "settings") {
            fragment.openSettings()
        }
        when (action) {
            "help" -> fragment.openHelp()
            "rate" -> {
                val props3 = HashMap<String, Any>()
                props3["name"] = "menu_rate"
                AnalyticsFacade.logEvent("action", props3)
                // The click time is saved and applied before either rating flow starts.
                GeneralOptions.setRateClickedGmt(TimeUtils.nowGmt())
                YoModel.options.apply()
                // The remote flag picks the flow: when it is false, requestRate runs and the
                // method returns before the final dismissPopup; when it is true, the fragment's
                // rate dialog is shown.
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    fragment.requestRate()
                    return
                }
                fragment.rateDialog.show()
            }
            "update_weather" -> updateWeather()
            "wallpaper" -> {
                val props2 = HashMap<String, Any>()
                props2["name"] = "menu_open_wallpaper"
                AnalyticsFacade.logEvent("action", props2)
                fragment.openWallpaper()
            }
            "share" -> shareApp()
            "buy_unlimited" -> if (YoModel.licenseManager.isSaleMode()) {
                ActivityUtils.openPurchase(activity, false)
            } else {
                val props5 = HashMap<String, Any>()
                props5["label"] = item.title ?: ""
                AnalyticsFacade.logEvent("menu_buy_unlimited_click", props5)
                ActivityUtils.startForResult(activity, 0, 22)
            }
            "notification" -> {
                val url = YoModel.remoteConfig.getString("overflow_notification_url")
                // A null remote URL makes the item do nothing. When no app can handle the URL, a
                // translated "Error" toast is shown instead.
                if (url != null) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            activity, Localizer.translate("Error"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        if (action == "test") {
            fragment.testController.show()
        }
        if (action == "debug") {
            debugActions.show()
        }
        dismissPopup()
    }

    /**
     * The main window must be an AndroidHostController, or the cast throws.
     */
    private fun startVideoCapture(app: MainController) {
        (app as AndroidHostController).scenarioController.advanceScenario()
    }

    private fun openChat() {
        // Recomputed from the current location on every read, so it can differ from the state
        // captured when the menu opened.
        val url = chatUrl
        if (url == null) {
            CrashlyticsFacade.recordException(IllegalStateException("chat url is null"))
            return
        }
        BuildFlags.openUrl(url)
    }

    private fun shareApp() {
        val properties = HashMap<String, Any?>()
        properties["name"] = "menu_share"
        AnalyticsFacade.logEvent("action", properties)
        fragment.share()
    }

    private fun updateWeather() {
        Log.info("OverflowMenuController.onUpdateWeather()")
        val props = HashMap<String, Any?>()
        props["name"] = "menu_update_weather"
        AnalyticsFacade.logEvent("action", props)
        fragment.mainController.glView.loadWeather()
    }

    /**
     * Runs at the start of every open, so items reflect the state at that moment, then refresh()
     * rebuilds them.
     */
    private fun updateMenuState() {
        val appWindow: MainController = fragment.mainController
        val info = appWindow.glView.landscapeHost.landscape.landscapeInfoOrNull
        // A missing landscape, or one whose manifest type is "picture", counts as unsupported.
        menuViewModel.isLandscapeSupported = info != null && info.manifest.type != "picture"
        menuViewModel.isAccelerometerEnabled = appWindow.accelerometerController.isParallaxEnabled
        menuViewModel.isSoundEnabled = appWindow.nativeUi.isSoundEnabled
        menuViewModel.isLocationAvailable = fragment.isLocationAvailable
        menuViewModel.orientation = activity.resources.configuration.orientation
        // A null location info throws IllegalStateException here, so open fails before any popup
        // is built.
        menuViewModel.locationInfo = checkNotNull(appWindow.sceneModel.location.info)
        menuViewModel.wallpaperSupported = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)
        // Uses the same city lookup as openChat, so the chat item shows only when a link exists.
        menuViewModel.isChatAvailable = chatUrl != null
        menuViewModel.refresh()
    }

    fun getFragment(): MainFragment {
        return fragment
    }

    fun openAlarmSettings() {
        Log.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.open(activity)
    }

    /**
     * Each fixed button closes the menu first and then runs its action; other ids are ignored.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.refresh) {
            dismissPopup()
            updateWeather()
        } else if (id == R.id.alarm) {
            dismissPopup()
            openAlarmSettings()
        } else if (id == R.id.surprise) {
            dismissPopup()
            surpriseActions.showSurpriseMenu()
        }
    }

    fun open() {
        Log.info("OverflowMenuController.open()")
        updateMenuState()
        // The state refresh above has already run; a second open while showing only records an
        // exception.
        if (popupWindow != null) {
            CrashlyticsFacade.recordException(IllegalStateException("Popup menu is already open"))
            return
        }
        Platform.getFeedback().play()
        val layoutInflater = fragment.layoutInflater
        val view = layoutInflater.inflate(R.layout.overflow_menu_layout, null)
        view.findViewById<View>(R.id.refresh).setOnClickListener(this)
        val alarmView = view.findViewById<View>(R.id.alarm)
        // The alarm button is removed from the layout when alarm clocks are unsupported.
        alarmView.visibility = if (YoModel.isAlarmClockSupported) View.VISIBLE else View.GONE
        alarmView.setOnClickListener(this)
        view.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val listView = view.findViewById<ListView>(R.id.overflow_menu_list)
        val menuAdapter = OverflowMenuAdapter(activity, menuViewModel.items)
        listView.adapter = menuAdapter
        listView.onItemClickListener = itemClickListener
        val width = measureMaxWidth(fragment.requireActivity(), menuAdapter)
        val params = listView.layoutParams
        // The list is widened by 5% over the widest row, so a 400 px row gives a 420 px list.
        params.width = (width * 1.05f).toInt()
        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = view
        popupWindow.width = 500
        popupWindow.height = 500
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(
            fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect)
        )
        popupWindow.isOutsideTouchable = true
        PopupElevation.setElevation(popupWindow, 8f)
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Closing from an outside touch or the back key also goes through dismissPopup, so the
        // field is cleared and the fragment is notified.
        popupWindow.setOnDismissListener { dismissPopup() }
        val mainViewLayout = fragment.requireActivity().findViewById<View>(R.id.main_content)
        val screenModel = fragment.mainController.glView.stage
        val screenLayout = screenModel.getHitTester()
        val screenSize = screenLayout.scale
        // The offset from the top and side edges scales with the stage: a scale of 2.5 gives 4 ×
        // 2.5 = 10 px.
        val d = (4 * screenSize).toInt()
        popupWindow.animationStyle = R.style.PopupAnimation
        var gravity = 0
        gravity = gravity or Gravity.TOP
        // The end side is used: right in left-to-right layouts, left in right-to-left ones.
        gravity = gravity or if (Localizer.isRtl) Gravity.LEFT else Gravity.RIGHT
        // Paired with onAfterNativePopupClosed, which runs either from dismissPopup later or from
        // the catch below when showing fails.
        fragment.onBeforeNativeWindowOpen()
        try {
            // popupWindow is assigned only once the popup is showing. A failure to show is logged
            // and the native window is counted closed again.
            popupWindow.showAtLocation(mainViewLayout, gravity, d, d)
            this.popupWindow = popupWindow
        } catch (e: Exception) {
            Log.error(e)
            fragment.onAfterNativePopupClosed()
        }
        // Runs whether or not the popup showed.
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    companion object {
        // Width of the widest item view, each measured without constraints
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            // The throwaway FrameLayout serves only as the parent argument to getView.
            val parent = FrameLayout(context)
            val count = adapter.count
            var maxWidth = 0
            var itemView: View? = null
            for (i in 0 until count) {
                // The previous row is passed back as the convert view, so the adapter may reuse
                // one view for every measurement.
                itemView = adapter.getView(i, itemView, parent)
                // A null row from the adapter throws here; an empty adapter skips the loop and
                // yields 0.
                itemView!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val itemWidth = itemView.measuredWidth
                maxWidth = maxWidth.coerceAtLeast(itemWidth)
            }
            return maxWidth
        }
    }
}

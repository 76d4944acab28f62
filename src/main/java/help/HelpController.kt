/*
 * Runs a small help flow as a chain of AlertDialogs over the main fragment. show() builds a tree
 * of Page objects, locks orientation and opens the root page. Each openPage call replaces the
 * previous dialog with a new one: either a list of child pages, or a single page with text and an
 * action button that leads to weather settings, location search or an issue report. Back on a
 * child page reopens its parent. A dismissal by the user, or an action through dismissAll, unlocks
 * orientation and fires closedEvent, so the owner knows the flow has ended. The fields dialog and
 * currentPage hold the dialog on screen and its page, and the handlers share them.
 */
package help

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.host.ActivityResultController
import app.main.MainFragment
import app.services.AnalyticsFacade
import app.weather.settings.LocationWeatherSettings
import icons.IconResources
import build.BuildFlags
import intents.SettingsIntents
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import core.Log
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.ui.AndroidImages
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

class HelpController(private val fragment: MainFragment) {
    /**
     * Dispatched with null when the help flow ends, either from the dialog's dismiss listener or
     * from dismissAll. Page-to-page switches clear that listener first, so they do not fire it.
     */
    val closedEvent = MotionSignal<Any?>()
    /**
     * Node of the help tree built in buildPages. openPage checks id first for special content (100
     * root, 2 current weather, 3 forecast, 4 location, 5 widget link), and only other pages fall
     * back to type.
     */
    private class Page {
        var id = 0
        // 1 - list of child pages, 2 - single page
        var type = 0
        // Dialog title when this page opens; a null or empty title leaves the dialog untitled.
        var title: String? = null
        // Drawable resource id for the row in the parent's list; 0 means no image.
        var icon = 0
        var parent: Page? = null
        val children: ArrayList<Page> = ArrayList()
        // Text of this page's row in its parent's list. buildPages sets it equal to title for each
        // child, and the root has none.
        var label: String? = null
        // Sets both links together, so onBack can walk up through parent and the list adapter can
        // walk down through children.
        fun addChild(page: Page) {
            children.add(page)
            page.parent = this
        }
        // Feeds the debug log lines in openPage and onPageDismissed.
        override fun toString(): String {
            return super.toString() + String.format(": type=%d, title=%s", type, title)
        }
    }
    /**
     * Rebuilt on each show(), so the conditional pages follow the current geolocation and widget
     * flags.
     */
    private lateinit var rootPage: Page
    /**
     * The dialog on screen. openPage sets it after show, and dismissDialog clears it; it is null
     * when nothing is open.
     */
    private var dialog: AlertDialog? = null
    // help page that is open now
    private var currentPage: Page? = null
    /**
     * Created in show() with the current location selected. Settings results call applyLocation on
     * it, so show() must have run before any change button is clicked.
     */
    private lateinit var weatherSettingsContext: LocationWeatherSettings
    /**
     * Shared by every page dialog; openPage wraps it after onPageDismissed.
     */
    private val onDismissListener = DialogInterface.OnDismissListener { onDismiss(it) }
    private val changeCurrentListener = View.OnClickListener { onCurrentChangeClick(it) }
    private val changeForecastListener = View.OnClickListener { onForecastChangeClick(it) }
    private val findLocationListener = View.OnClickListener { onFindLocationClick(it) }

    /**
     * Closes the page dialog without dispatching closedEvent or unlocking orientation, then starts
     * the location weather settings. The listener is added before launching, so the result,
     * whatever its code, refreshes the fragment's weather and reapplies the location through
     * weatherSettingsContext.
     */
    private fun onForecastChangeClick(v: View) {
        AnalyticsFacade.delegate.logEvent("help_forecast_change", null)
        dismissDialog()
        val intent = SettingsIntents.loadLocationWeather(null)
        val arc = fragment.activityResultController
        arc.resultEvent.add(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                fragment.refreshWeather()
                weatherSettingsContext.applyLocation()
            }
        })
        arc.startFromFragment(fragment, intent)
    }

    private fun onDismiss(di: DialogInterface) {
        closedEvent.dispatch(null)
    }

    /**
     * Same flow as the forecast change, but it opens the current weather settings activity with
     * station settings turned off by the extra.
     */
    private fun onCurrentChangeClick(v: View) {
        AnalyticsFacade.delegate.logEvent("help_current_change", null)
        dismissDialog()
        val intent = Intent(fragment.context, CurrentWeatherSettingsActivity::class.java)
        intent.putExtra("allow_station_settings", false)
        val arc = fragment.activityResultController
        arc.resultEvent.add(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                fragment.refreshWeather()
                weatherSettingsContext.applyLocation()
            }
        })
        arc.startFromFragment(fragment, intent)
    }

    /**
     * Ends the help flow completely through dismissAll, then hands over to the fragment's location
     * search.
     */
    private fun onFindLocationClick(v: View) {
        AnalyticsFacade.delegate.logEvent("help_wrong_location_search_home", null)
        dismissAll()
        fragment.openLocationSearch()
    }

    /**
     * Replaces whatever dialog is open with one for page. Page 5 opens no dialog: it logs, opens
     * an external page and ends the whole flow. For other pages the content is chosen by id first,
     * so pages 2, 3 and 4 get their own views, and only the remaining type 1 pages, such as the
     * root, get a list.
     */
    private fun openPage(page: Page) {
        Log.d(TAG, "openPage: $page")
        // Clearing the old dialog's listener here keeps a page switch from looking like the user
        // closing help.
        dismissDialog()
        if (page.id == 5) {
            AnalyticsFacade.delegate.logEvent("help_widget_update_problem", null)
            BuildFlags.openExternalUrl("https://support.example/widget-update-problem")
            dismissAll()
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title)
        }
        if (page.id == 2) {
            AnalyticsFacade.delegate.logEvent("help_current", null)
            addCurrentWeatherView(builder)
        } else if (page.id == 3) {
            AnalyticsFacade.delegate.logEvent("help_forecast", null)
            addForecastView(builder)
        } else if (page.id == 4) {
            AnalyticsFacade.delegate.logEvent("help_wrong_location", null)
            addLocationView(builder)
        } else if (page.type == 1) {
            addListView(builder, page)
        }
        builder.setOnKeyListener { dialog, keyCode, event -> onKeyDown(dialog, keyCode, event) }
        val dialog = builder.create()
        // The immersive flag is ORed in, so flags already set on the decor view are kept.
        if (YoModel.toForceFullScreenActivities) {
            val window = checkNotNull(dialog.window)
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        // onPageDismissed runs first, then the shared listener fires closedEvent. Both run only
        // for dismissals not made through dismissDialog.
        dialog.setOnDismissListener { di -> onPageDismissed(page, di); onDismissListener.onDismiss(di) }
        currentPage = page
        dialog.show()
        this.dialog = dialog
    }

    /**
     * Acts only on ACTION_UP, so one press navigates once instead of on both down and up.
     * Returning false leaves the dialog's own back handling in place: on a child page, openPage
     * has already replaced that dialog, and on the root the dialog closes, which fires
     * closedEvent.
     */
    private fun onKeyDown(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (event.getAction() == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            onBack()
        }
        return false
    }

    /**
     * Unlocks only when the dismissed dialog belongs to the current page, or when onBack has
     * cleared currentPage at the root. A dismissal of a dialog whose page is no longer current
     * leaves orientation as it is.
     */
    private fun onPageDismissed(page: Page, di: DialogInterface) {
        Log.d(TAG, "onDismiss: $page")
        if (currentPage === page || currentPage == null) {
            unlockOrientation()
        }
    }

    /**
     * Resets to UNSPECIFIED unconditionally, whether or not lockOrientation locked it.
     */
    private fun unlockOrientation() {
        Log.d(TAG, "unlockOrientationIfPossible:")
        val activity = fragment.requireActivity()
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    /**
     * Explains why observed weather may differ. If the main info's station is a private weather
     * station, the text warns about it and the bold name in the header is that station's name.
     * Otherwise the general tip is shown, together with the provider resolved for the "current"
     * kind at the location's main id. A missing station info counts as not private.
     */
    private fun addCurrentWeatherView(builder: AlertDialog.Builder) {
        val location = this.location
        val contentView: View = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = contentView.findViewById<TextView>(R.id.text)
        val tip = """
            ${Localizer.translate("Usually, the weather doesn't match when:")}
            • ${Localizer.translate("The closest weather station is far away.")}
            • ${Localizer.translate("The weather often changes during the day.")}
            """.trimIndent()
        val stationInfo = location.requireMainInfo().stationInfo
        val isPws = stationInfo?.isPws ?: false
        val text = if (isPws) {
            Localizer.translate("The weather is reported from a Private Weather Station.") + " " +
                    Localizer.translate("This station may not be reliable.") + "\n\n" +
                    Localizer.translate("We strongly advise you to change the weather source.")
        } else tip
        textView.text = text
        var stationName = WeatherManager.getProviderName("current", location.locationManager.resolveProviderId(location.mainId, "current"))
        if (isPws) stationName = checkNotNull(stationInfo).name
        val locationTitle = contentView.findViewById<TextView>(R.id.location)
        // Html.fromHtml renders the name in bold, so the header reads as the location title, a
        // period, the translated label, then the bold name.
        locationTitle.text = Html.fromHtml(getLocationTitle() + ". " + Localizer.translate("Current weather") + ": <b>" + stationName + "</b>")
        val providerView = contentView.findViewById<TextView>(R.id.provider)
        // The layout's separate provider line is hidden because the name already appears in the
        // header.
        providerView.visibility = View.GONE

        val button = contentView.findViewById<Button>(R.id.button)
        button.text = Localizer.translate("Change")
        button.setOnClickListener(changeCurrentListener)
        builder.setView(contentView)
    }

    /**
     * Uses the same layout as the current weather page, with fixed advice text and the provider
     * resolved for the "forecast" kind. The button leads to the location weather settings.
     */
    private fun addForecastView(builder: AlertDialog.Builder) {
        val location = this.location
        val contentView: View = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = contentView.findViewById<TextView>(R.id.text)
        val text = """
            ${Localizer.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.")}
            
            ${Localizer.translate("If the weather forecast is constantly wrong, try to change the weather service.")}
            """.trimIndent()
        textView.text = text
        val stationName = WeatherManager.getProviderName("forecast", location.locationManager.resolveProviderId(location.mainId, "forecast"))
        val locationTitle = contentView.findViewById<TextView>(R.id.location)
        locationTitle.text = Html.fromHtml(getLocationTitle() + ". " + Localizer.translate("Weather forecast") + ": <b>" + stationName + "</b>")
        val providerView = contentView.findViewById<TextView>(R.id.provider)
        providerView.visibility = View.GONE

        val button = contentView.findViewById<Button>(R.id.button)
        button.text = Localizer.translate("Change")
        button.setOnClickListener(changeForecastListener)
        builder.setView(contentView)
    }

    /**
     * Builds the list page from page.children. Row positions equal child indexes, which
     * onItemClick relies on to open the tapped child.
     */
    private fun addListView(builder: AlertDialog.Builder, page: Page) {
        val items: MutableList<String?> = ArrayList()
        for (child in page.children) {
            items.add(child.title)
        }
        val contentView: View = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list, null)
        val adapter: BaseAdapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return page.children.size
            }

            override fun getItem(position: Int): Page {
                return page.children[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // Reuses convertView when the list offers one and inflates only for new rows.
            override fun getView(index: Int, convertView: View?, viewGroup: ViewGroup): View {
                var view = convertView
                if (view == null) {
                    view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list_item, viewGroup, false)
                }
                val page = getItem(index)
                val text = view.findViewById<TextView>(R.id.title)
                text.text = page.label
                val image = view.findViewById<ImageView>(R.id.icon)
                // INVISIBLE rather than GONE keeps the icon's space, so the labels of rows without
                // an icon line up with the others. Only a positive id is loaded.
                image.setVisibility(if (page.icon == 0) View.INVISIBLE else View.VISIBLE)
                if (page.icon > 0) {
                    image.setImageResource(page.icon)
                }
                return view
            }
        }
        val list = contentView.findViewById<ListView>(R.id.list)
        list.setAdapter(adapter)
        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onItemClick(page, parent, view, position, id) }
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
        builder.setView(contentView)
        // Only the root page (id 100) gets the report issue action, and it is visible only when
        // email is available.
        if (page.id == 100) {
            val actionSection = contentView.findViewById<View>(R.id.action_section)
            actionSection.visibility = if (YoModel.isEmailAvailable) View.VISIBLE else View.GONE
            actionSection.setOnClickListener { v -> onReportIssueClick(v) }
            contentView.findViewById<ImageView>(R.id.icon).setImageResource(AndroidImages.get("send"))
            contentView.findViewById<TextView>(R.id.title).text = Localizer.translate("Report issue")
        }
    }

    private fun onItemClick(page: Page, parent: AdapterView<*>?, v: View, position: Int, id: Long) {
        val child = page.children[position]
        openPage(child)
    }

    /**
     * Ends the help flow before the issue reporter sends its report.
     */
    private fun onReportIssueClick(v: View) {
        AnalyticsFacade.delegate.logEvent("report_issue", null)
        dismissAll()
        val yoModel = fragment.getYoModel()
        yoModel.issueReporter.sendReport()
    }

    /**
     * Builds a two-level tree: the root list page with id 100 and the single pages below it. The
     * weather and forecast pages are always added. The location page is added only when
     * geolocation is enabled, and the widget page only when widgets are available, so the root
     * list has two, three or four rows.
     */
    private fun buildPages() {
        rootPage = Page()
        rootPage.id = 100
        rootPage.type = 1
        rootPage.title = Localizer.translate("What happened?")
        var s = Localizer.translate("Weather on screen doesn't match weather outside")
        var page = Page()
        page.id = 2
        page.type = 2
        page.title = s
        page.label = s
        page.icon = R.drawable.ic_cloud_queue_grey_24dp
        rootPage.addChild(page)
        s = Localizer.translate("Forecast doesn't come true")
        page = Page()
        page.id = 3
        page.type = 2
        page.title = s
        page.label = s
        page.icon = R.drawable.ic_cloud_queue_grey_24dp
        rootPage.addChild(page)
        if (YoModel.locationManager.isGeoLocationEnabled()) {
            s = Localizer.translate("Location is wrong")
            page = Page()
            page.id = 4
            page.type = 2
            page.title = s
            page.label = s
            page.icon = IconResources.locationWrong
            rootPage.addChild(page)
        }
        // This page gets no icon, so its row shows an empty icon slot.
        if (Localizer.isWidgetAvailable()) {
            s = "Виджет не обновляется"
            page = Page()
            page.id = 5
            page.type = 2
            page.title = s
            page.label = s
            rootPage.addChild(page)
        }
    }

    /**
     * A text page with one action button that ends help and opens location search.
     */
    private fun addLocationView(builder: AlertDialog.Builder) {
        val contentView: View = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_text_with_action, null)
        val textView = contentView.findViewById<TextView>(R.id.text)
        val text = """
            ${Localizer.translate("Unfortunately, automatic location search may be incorrect.")}
            
            ${Localizer.translate("Try to find your place manually.")}
            """.trimIndent()
        textView.text = text
        val button = contentView.findViewById<Button>(R.id.button)
        button.text = Localizer.translate("Find your location")
        button.setOnClickListener(findLocationListener)
        builder.setView(contentView)
    }

    /**
     * Full exit. dismissDialog removes the dismiss listener, so the orientation unlock and
     * closedEvent that the listener would have caused are done here by hand.
     */
    private fun dismissAll() {
        dismissDialog()
        unlockOrientation()
        closedEvent.dispatch(null)
    }

    /**
     * Clears the listener before dismiss, so switching pages or leaving through an action does not
     * run onPageDismissed or fire closedEvent. Does nothing when no dialog is open.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            dialog!!.setOnDismissListener(null)
            dialog!!.dismiss()
            dialog = null
        }
    }

    /**
     * Read from the fragment's scene model on each access, so each page uses the location that is
     * current when the page is built.
     */
    private val location: Location
        get() = fragment.win.sceneModel.location

    private fun getLocationTitle(): String =
        fragment.win.sceneModel.location.requireMainInfo().formatTitle()

    /**
     * Walks one level up the tree. At the root there is no parent, so currentPage is cleared and
     * the dialog's own back handling closes it; onPageDismissed then sees null and unlocks
     * orientation.
     */
    private fun onBack() {
        if (currentPage == null) return
        val parent = currentPage!!.parent
        if (parent == null) {
            currentPage = null
            return
        }
        openPage(parent)
    }

    /**
     * Locks to user portrait only when the build flag allows it; unlockOrientation undoes this
     * when help ends.
     */
    private fun lockOrientation() {
        if (BuildFlags.isOrientationLockEnabled()) {
            Log.d(TAG, "lockOrientation:")
            val activity = fragment.requireActivity()
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        }
    }

    /**
     * Entry point, and the order matters: the settings context must exist before any change button
     * result arrives, the pages must be built before openPage(rootPage), and orientation is locked
     * before the first dialog appears.
     */
    fun show() {
        AnalyticsFacade.delegate.logEvent("help_open", null)
        weatherSettingsContext = LocationWeatherSettings()
        weatherSettingsContext.selectCurrentLocation()
        buildPages()
        lockOrientation()
        openPage(rootPage)
    }

    fun onDestroy() {
    }

    companion object {
        private const val TAG = "HelpController"
    }
}

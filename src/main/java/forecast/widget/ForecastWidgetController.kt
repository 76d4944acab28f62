/*
 * Drives one home-screen forecast widget by turning location, moment-model, remote-config,
 * orientation and day-selection events into calls to requestUpdate or into direct updates of its
 * views. Rendering reads the current size-adjusted options and builds one ForecastView per target
 * size. It then pushes the combined RemoteViews to AppWidgetManager. The ForecastView instances
 * live in controllers until the next render or dispose, and they receive forwarded intents, day
 * changes and auto-refresh toggles. Listeners added in the constructor and onStart are removed in
 * onDispose, and both kinds of click intents carry the widget id and the location id.
 */
package forecast.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SizeF
import android.widget.RemoteViews
import app.log.Logger
import cj.ForecastView
import cj.ForecastViewFactory
import app.main.MainActivityIntents
import device.DeviceInfo
import app.widget2.WidgetViewsHelper
import time.TimeUtils
import build.BuildFlags
import n5.PendingIntentHelper
import display.WidgetSizeUtils
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.VoidEventListener
import core.DebugFlags
import app.widget3.WidgetOptions
import responsive.RemoteViewsMerger
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.weather.WeatherUpdater
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import app.host3.Host
import app.host3.MomentChangeEvent

class ForecastWidgetController : WidgetController, WidgetUpdater, Parcelable {

    /**
     * Raw options from the latest bundle, before adjustProblemWidgetSize runs; set by
     * onOptionsChanged and by currentOptions when it loads from widgetOptions.
     */
    private var unadjustedOptions: WidgetOptions? = null
    /**
     * Orientation matters because portrait and landscape pick different option dimensions in
     * createRemoteViews.
     */
    private val orientationListener = object : Host.OrientationListener {
        override fun onOrientationChanged(isPortrait: Boolean) {
            logDebug(logName, "onOrientationChanged: isPortrait=%b", isPortrait)
            refreshIfVisible()
        }
    }
    /**
     * Keeps forecast auto-update in step with the remote config flag, even when
     * DebugFlags.aggressiveUpdate is set, which onStart otherwise respects.
     */
    private val remoteConfigListener = VoidEventListener {
        val aggressiveBackgroundDownloadAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed
        locationRef.getLocation().weather.forecast.setAutoUpdate(aggressiveBackgroundDownloadAllowed)
    }
    /**
     * Each day-cell intent gets a fresh request code, so PendingIntents created with
     * FLAG_UPDATE_CURRENT for different cells do not overwrite each other's extras.
     */
    private val momentIntentFactory = WidgetIntentFactory { i, isContainer, info, t ->
        // it's moment pending intent
        val intent = createWidgetIntent(isContainer, i)
        putMomentExtras(intent, t)
        createPendingIntent(intent, isContainer, nextRequestCode())
    }
    /**
     * Passes -1 as the item index because a location click refers to no single forecast cell.
     */
    private val locationIntentFactory = NotificationIntentFactory { _, isPortrait, info, t ->
        val intent = createWidgetIntent(isPortrait, -1)
        putLocationExtras(intent, info, t)
        createPendingIntent(intent, isPortrait, nextRequestCode())
    }

    /**
     * ForecastViews from the latest render, one per requested widget size; clearControllers
     * disposes and empties this list.
     */
    private val controllers = ArrayList<ForecastView>()

    constructor(context: Context, info: WidgetInfo) : super(context, info, "ForecastWidgetController") {
        // Registered here rather than in onStart, so orientation changes trigger refreshes from
        // construction until onDispose.
        Host.shared.addOrientationListener(orientationListener)
        showForecast = true
    }

    override fun onDispose() {
        val location = locationRef.getLocation()
        // The remove is guarded because this listener is only added in onStart.
        if (location.onChange.hasListener(locationChangeListener)) {
            location.onChange.remove(locationChangeListener)
        }
        locationRef.getMomentModel().onChange.remove(momentListener)
        val host = Host.shared
        host.widgetSelectionController.changeEvent.removeListener(forecastListener)
        host.removeOrientationListener(orientationListener)

        eventDispatcher.dispose()
        YoModel.remoteConfig.onChange.remove(remoteConfigListener)

        clearControllers()
    }

    override fun onStart() {
        val location = locationRef.getLocation()
        // onStart requires a location with an id, because it is used for the cache reload and for
        // intent extras.
        if (location.id == null) throw IllegalStateException("location.getId() is null")
        val weather = location.weather
        location.onChange.add(locationChangeListener)
        // With the debug flag off, the forecast updater is switched to background mode with long
        // retry intervals, and auto-update is gated by remote config.
        if (!DebugFlags.aggressiveUpdate) {
            if (BuildFlags.CORE_REDESIGN) {
                Host.shared.model.locationManager.updateWeatherFromCache(location.id, "forecast")
            }
            val forecastWeather = weather.forecast
            val updater = forecastWeather.autoUpdater
            updater.background = true
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS)
            forecastWeather.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed)
        }

        YoModel.remoteConfig.onChange.add(remoteConfigListener)
        // Renders once at start; the moment and day-selection listeners below only react to later
        // changes.
        requestUpdate()

        val momentModel = locationRef.getMomentModel()
        momentModel.onChange.add(momentListener)
        Host.shared.widgetSelectionController.changeEvent.addListener(forecastListener)
    }

    override fun onOptionsChanged(optionsBundle: Bundle) {
        super.onOptionsChanged(optionsBundle)
        // The base class stores the options; this keeps the raw copy and re-renders.
        unadjustedOptions = WidgetOptions(optionsBundle)

        requestUpdate()
    }

    override fun updateViews() {
        logDebug(logName, "doUpdateRemoteViews")

        // Null means the controller is disposed, and then nothing is pushed to the widget manager.
        val remoteViews = createRemoteViews() ?: return

        // update the widget display...
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(getWidgetId(), remoteViews)
    }

    override var options: WidgetOptions?
        get() = super.options
        set(value) {
            super.options = value
        }

    /**
     * Loads forecast options.
     */
    private val currentOptions: WidgetOptions
        get() {
            // Options that are already set are returned unchanged; only options freshly loaded
            // from widgetOptions go through adjustProblemWidgetSize.
            var value = options
            if (value == null) {
                // When no options are set, they are loaded from the widget bundle and
                // size-adjusted. The unadjusted copy is kept in unadjustedOptions, and the adjusted one is
                // returned.
                val loaded = WidgetOptions(checkNotNull(widgetOptions))
                value = adjustProblemWidgetSize(loaded)
                unadjustedOptions = loaded
            }
            return value
        }

    /**
     * Fixes the widget size for devices that report a suspicious widget width in portrait orientation.
     */
    private fun adjustProblemWidgetSize(options: WidgetOptions): WidgetOptions {
        val displayMetrics = context.resources.displayMetrics
        val minWidthPx = WidgetSizeUtils.dpToPxInt(this.context, options.minWidth)
        // Taking the smaller side gives the short edge whatever the current orientation.
        val displayWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val isPortrait = this.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // A zero or negative width counts as suspicious, as does a width wider than the short
        // edge.
        val isSuspiciousDevice = minWidthPx > displayWidth || minWidthPx <= 0
        val newOptions = options.copy()
        if (isSuspiciousDevice && isPortrait) {
            logDebug(logName, "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait)
            logDebug(logName, "checkProblemWidgetSize: %s", options)
            val widthPx = this.context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)
            val customMinWidth = ((displayMetrics.widthPixels - widthPx) / displayMetrics.density).toInt()
            newOptions.minWidth = customMinWidth
            if (newOptions.maxWidth == 0) newOptions.maxWidth = customMinWidth
            // Zero heights are filled in: maxHeight defaults to 124, and minHeight then copies
            // maxHeight.
            if (newOptions.maxHeight == 0) newOptions.maxHeight = 124
            if (newOptions.minHeight == 0) {
                newOptions.minHeight = newOptions.maxHeight
            }
            logDebug(logName, "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, customMinWidth)
        }

        // In portrait, maxHeight is set from the unadjusted options' minHeight for every device,
        // not only suspicious ones.
        if (isPortrait) {
            newOptions.maxHeight = options.minHeight
        }

        return newOptions
    }

    override fun createRemoteViews(): RemoteViews? {
        var result: RemoteViews? = null
        if (disposed) return result
        val startTime = System.currentTimeMillis()
        // Old views are disposed first, so controllers only ever holds views from the current
        // render.
        clearControllers() // release old view resources
        val c = context
        val isPortrait = c.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val options = this.currentOptions
        val widgetSizes = options.getSizes()
        // Single-layout path, taken below API 31 or when no size list exists: portrait uses
        // minWidth/minHeight and landscape uses maxWidth/maxHeight, converted from dp, e.g. 250dp
        // at density 2 gives 500px.
        if (Build.VERSION.SDK_INT < 31 || widgetSizes == null || widgetSizes.isEmpty()) {
            val weeksView = createController(
                    WidgetSizeUtils.dpToPxInt(c,
                            if (isPortrait) options.minWidth else options.maxWidth),
                    WidgetSizeUtils.dpToPxInt(c,
                            if (isPortrait) options.minHeight else options.maxHeight)
            )
            checkNotNull(weeksView)
            controllers.add(weeksView)
            result = weeksView.createRemoteViews()
            Logger.info(logName, "createView: finished in %d ms", System.currentTimeMillis() - startTime)
            return result
        }

        // Responsive path: each reported SizeF gets its own ForecastView and RemoteViews, keyed by
        // that size.
        val viewMap = HashMap<SizeF, RemoteViews?>()
        for (rect in widgetSizes) {
            val widthPx = Math.round(WidgetSizeUtils.dpToPx(c, rect.width))
            val heightPx = Math.round(WidgetSizeUtils.dpToPx(c, rect.height))
            val view = createController(widthPx, heightPx)
            controllers.add(view)
            viewMap[rect] = view.createRemoteViews()
        }
        // On a ready tablet with exactly two sizes, the two-layout RemoteViews(landscape,
        // portrait) form is used, e.g. sizes 400x200 and 300x300 put the 400-wide layout as
        // landscape.
        if (widgetSizes.size == 2 && isReady() && DeviceInfo.isTablet) {
            val first = widgetSizes[0]
            val second = widgetSizes[1]
            val rect = if (first.width > second.width) first else second
            result = RemoteViews(viewMap[rect], viewMap[if (first === rect) second else first])
        } else {
            result = RemoteViewsMerger.merge(viewMap)
        }
        Logger.info(logName, "createView: finished in %d ms", System.currentTimeMillis() - startTime)
        return result
    }

    /**
     * Each view is wired to the shared moment model, the theme and its size, and uses this class's
     * intent factories and this controller as updater. Its update requests call updateViews, which
     * disposes all views and rebuilds them.
     */
    private fun createController(widthPx: Int, heightPx: Int): ForecastView {
        val theme = getTheme()
        val momentModel = locationRef.getMomentModel()
        val view = ForecastView(momentModel)
        view.onUpdateRequest.listen { updateViews() }
        val info = locationRef.getWidgetInfo()
        view.setTheme(ForecastViewFactory.createTheme(theme, info))
        view.setSize(widthPx, heightPx)
        view.setMomentIntentFactory(momentIntentFactory)
        view.setLocationIntentFactory(locationIntentFactory)
        view.setUpdater(this)
        val customTheme = theme.findWidget(getWidgetId())
        // The selected day comes from the shared selection controller only while auto-refresh is
        // on; otherwise day 0 is shown.
        val selectedDayIndex = if (this.isAutoRefreshEnabled) Host.shared.widgetSelectionController.selectionFor(info.widgetId) else 0
        logDebug(logName, "createView: id=%d, selectedDay=%d", info.widgetId, selectedDayIndex)
        view.setSelectedDay(selectedDayIndex)
        view.setTheme(ForecastViewFactory.createTheme(theme, info))
        view.setRefreshing(refreshing)
        // The view receives a clone of the theme's custom widget info, not the instance the theme
        // holds.
        customTheme?.let { view.setCustomInfo(it.clone() as WidgetInfo) }
        return view
    }

    /**
     * Intents are ignored while auto-refresh is off; otherwise only the first view handles them,
     * even when several sizes were rendered.
     */
    override fun onIntentReceived(intent: Intent?) {
        logDebug(logName, "onReceive: widgetId=%d, intent=%s", locationRef.getWidgetInfo().widgetId, intent)
        if (!isAutoRefreshEnabled) return
        if (controllers.isNotEmpty()) {
            controllers[0].handleIntent(intent)
        }
    }

    /**
     * Skips the request while a refresh is in progress, to avoid stacking updates.
     */
    override fun refreshIfVisible() {
        if (refreshing) return
        requestUpdate()
    }

    fun release() {
    }

    /**
     * Theme and controls are always applied; the refresh click and the configuration button are
     * wired only when auto-refresh is enabled.
     */
    override fun onRemoteViewsCreated(remoteViews: RemoteViews) {
        WidgetViewsHelper.applyTheme(remoteViews, getTheme(), refreshing)
        WidgetViewsHelper.applyControls(remoteViews, locationRef.getWidgetInfo().isShowControls())
        if (!isAutoRefreshEnabled) return
        setRefreshClick(remoteViews)
        // The shared counter gives each configuration PendingIntent a distinct request code.
        val requestCode = ++WidgetController.requestCounter
        val intent = createProviderIntent(ForecastWidgetConfigurationActivity::class.java)
        val pendingIntent = PendingIntentHelper.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent)
    }

    /**
     * Only providers that remote config marks as limited get a background download delay, whose
     * length comes from a remote config parameter.
     */
    override fun onEnterBackground() {
        val forecast = locationRef.getLocation().weather.forecast
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.lastResponseLongtermProviderId)) {
            forecast.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"))
        }
    }

    /**
     * Returning to the foreground always clears the delay; limited providers also start a weather
     * load here.
     */
    override fun onEnterForeground() {
        val forecast = locationRef.getLocation().weather.forecast
        forecast.setDownloadDelay(0L)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.lastResponseLongtermProviderId)) {
            forecast.loadWeatherTask(true, 300000L, false)
        }
    }

    constructor(parcel: Parcel) : super(TODO("context"), TODO(), "ForecastWidgetController")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ForecastWidgetController> {

        override fun createFromParcel(parcel: Parcel): ForecastWidgetController {
            return ForecastWidgetController(parcel)
        }

        override fun newArray(size: Int): Array<ForecastWidgetController?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The locationId extra comes from locationRef, not from locationInfo; t of 0 marks a live
     * moment, and any other value is sent as a formatted time.
     */
    protected fun putLocationExtras(
            intent: Intent,
            locationInfo: LocationInfo,
            t: Long
    ) {
        locationInfo.id
        intent.putExtra("locationId", locationRef.getLocation().id)
        if (t == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(t))
        }
        intent.putExtra("appWidgetId", locationRef.getWidgetInfo().widgetId)
    }

    /**
     * With true, builds a main-activity intent with action "open"; with false, builds an
     * APPWIDGET_UPDATE broadcast to ForecastWidgetProvider that carries item index i.
     */
    private fun createWidgetIntent(isPortrait: Boolean, i: Int): Intent {
        val intent: Intent
        if (isPortrait) {
            intent = MainActivityIntents.createMainIntent(context)
            intent.action = "open"
        } else {
            intent = Intent(context, ForecastWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("extra_item_id", i)
        }
        return intent
    }

    /**
     * Only a location switch matters here; it reloads cached forecast weather under the same flag
     * conditions as onStart.
     */
    private val locationChangeListener: (Event) -> Unit = { e ->
        val delta = e.data as LocationDelta
        if (delta.switched && !DebugFlags.aggressiveUpdate && BuildFlags.CORE_REDESIGN) {
            val location = locationRef.getLocation()
            Host.shared.model.locationManager.updateWeatherFromCache(location.id, "forecast")
        }
    }

    /**
     * Changes are ignored while refreshing; otherwise only all, weather, day or location changes
     * trigger a re-render.
     */
    private val momentListener: (Event) -> Unit = { event ->
        if (!refreshing) {
            val delta = (event as DataEvent).data as MomentModelDelta
            if (delta.all || delta.weather || delta.day || delta.location != null) {
                requestUpdate()
            }
        }
    }

    /**
     * Events are matched by comparing their widgetId with the location id, ignoring case; matching
     * events update every view in place without a re-render.
     */
    private val forecastListener = object : EventListener<MomentChangeEvent> {
        override fun onEvent(value: MomentChangeEvent) {
            if (!value.widgetId.equals(locationRef.getLocation().id, ignoreCase = true)) {
                return
            }
            for (view in controllers) {
                view.onDayChanged(value)
            }
        }
    }

    /**
     * The date extra is always written, even for t of 0, which also adds the live flag.
     */
    private fun putMomentExtras(intent: Intent, t: Long) {
        intent.putExtra("appWidgetId", locationRef.getWidgetInfo().widgetId)
        intent.putExtra("locationId", locationRef.getLocation().id)
        intent.putExtra("date", TimeUtils.formatDate(t))
        if (t == 0L) {
            intent.putExtra("live", true)
        }
    }

    /**
     * Activity intents go through getActivity and provider broadcasts through getBroadcast; both
     * use FLAG_UPDATE_CURRENT with the given request code.
     */
    private fun createPendingIntent(intent: Intent, isPortrait: Boolean, i: Int): PendingIntent {
        return if (isPortrait) {
            PendingIntentHelper.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntentHelper.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Each view is disposed before the list is cleared, so their resources are released before the
     * references are dropped.
     */
    private fun clearControllers() {
        controllers.forEach { it.dispose() }
        controllers.clear()
    }

    /**
     * The setter pushes the new value to existing views; views created later read it in
     * createController.
     */
    override var isAutoRefreshEnabled: Boolean
        get() = super.isAutoRefreshEnabled
        set(value) {
            super.isAutoRefreshEnabled = value
            controllers.forEach { it.setAutoRefreshEnabled(value) }
        }

}

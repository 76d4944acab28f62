/*
 * Base controller for one placed app widget bound to a weather location: it ties that location's
 * weather to auto-update, the refresh button, screen on/off events, unit settings and
 * remote-config changes, and redraws through the subclass's updateViews. start() adds these
 * subscriptions and dispose() removes each of them, so every start must be paired with a dispose.
 * A refresh loads current weather, plus forecast when showForecast is set, keeps the refreshing
 * flag up until every pending load finishes, then redraws once, aligned to a whole second after
 * the refresh began. While refreshing, requestUpdate is ignored and the refresh button gets no
 * click intent.
 */
package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.RemoteViews
import app.log.Logger
import app.main.MainActivityIntents
import build.BuildFlags
import n5.PendingIntentHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import units.TemperatureFormatter
import core.DebugFlags
import core.Log
import core.Platform
import i18n.Localizer
import app.widget3.WidgetModel
import app.widget3.WidgetOptions
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.WeatherUpdater
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.small.NanoWidgetProvider
import app.host3.Host
import java.util.concurrent.TimeUnit

/**
 * Construction requires info.locationId; property initializers and both init blocks run in textual
 * order, so the theme is read from Host and the three callbacks are assigned before the
 * constructor returns.
 */
abstract class WidgetController(context: Context, info: WidgetInfo, logTag2: String) {
    private var logTag: String
    @JvmField
    var context: Context
    /**
     * Set by start() and not cleared by dispose().
     */
    private var started = false
    @JvmField
    protected var refreshing = false
    @JvmField
    protected var showForecast: Boolean = false
    /**
     * Wall-clock ms when the latest refresh began; onLoadFinish measures its redraw delay from it.
     */
    private var lastRefreshTime: Long = 0
    open var options: WidgetOptions? = null
    @JvmField
    protected var autoRefreshEnabled = true
    private var ready: Boolean = false
    @JvmField
    var disposed: Boolean = false

    @JvmField
    var eventDispatcher: MotionSignal<Any?> = MotionSignal<Any?>()

    @JvmField
    val locationRef: WidgetModel
    private val info: WidgetInfo
    private val providerId: Int

    init {
        this.logTag = logTag2
        this.context = context
        check(info.locationId != null) { "locationId is null" }
        this.locationRef = WidgetModel(info)
        this.providerId = info.providerId
        this.info = info
        logDebug(logTag, "init: " + info.widgetId)
    }

    val logName: String
        get() = if (DebugFlags.logFullNames) this.toString() else this.logTag


    /**
     * Taken from Host's shared widget manager at construction; setTheme replaces it and
     * applyThemeColor reads it on every draw.
     */
    private var theme: WidgetRepository = Host.shared.model.widgetManager
    protected open fun onBackgroundLimited() {
    }

    protected open fun onDownloadDelayReset() {
    }

    fun getTheme(): WidgetRepository {
        return theme
    }

    open var isAutoRefreshEnabled: Boolean
        get() = this.autoRefreshEnabled
        set(value) {
            this.autoRefreshEnabled = value
        }


    fun isReady(): Boolean {
        return ready
    }

    fun isStarted(): Boolean {
        return this.started
    }

    protected fun launchApp(date: String? = null, time: String? = null) {
        val location = this.locationRef.getLocation()
        openLocationActivity(context, location.id, date, time)
    }

    /**
     * Assigned in the second init block and held as fields so dispose removes the same instances
     * that start added.
     */
    private val autoUpdateCallback: (Any?) -> Unit
    private val downloadDelayCallback: (Any?) -> Unit
    private val backgroundLimitCallback: (Any?) -> Unit

    private fun createRefreshIntent(): Intent {
        val intent = Intent()
        intent.action = "yo.widget.ACTION_REFRESH"
        intent.setPackage(context.packageName)
        intent.putExtra("extra_widget_id", this.locationRef.getInfo().widgetId)
        return intent
    }

    /**
     * Runs once per task: it detaches itself, clears currentWeatherTask and leaves it to
     * onLoadFinish to wait for a still-pending forecast load. Success or failure of the task is
     * not checked.
     */
    private val currentTaskListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            val finished: Boolean = task.isFinished
            logDebug(logTag, "onEvent: " + value + ", finished=" + finished)
            task.onFinishSignal.removeListener(this)
            currentWeatherTask = null
            onLoadFinish(false)
        }
    }

    private val forecastTaskListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            val finished: Boolean = task.isFinished
            logDebug(logTag, "onEvent: " + value + ", finished=" + finished)
            task.onFinishSignal.removeListener(this)
            forecastTask = null
            onLoadFinish(false)
        }
    }

    /**
     * Only a switch to another location (delta.switched) reloads current weather from cache, and
     * only when the cache build flag is on and debug flags do not skip weather updates.
     */
    private val locationChangeListener: (Event) -> Unit = {
        val delta = it.data as LocationDelta
        if (delta.switched && !DebugFlags.skipWeatherUpdate && BuildFlags.loadWeatherFromCache) {
            val location = this.locationRef.getLocation()
            YoModel.locationManager.updateWeatherFromCache(location.id, "current")
        }
    }
    /** Units chosen in the settings redraw the widget. */
    private val unitsListener: (Unit) -> Unit = { requestUpdate() }
    /**
     * Non-null only while a load started by refreshWeather is pending; onLoadFinish redraws only
     * once both are null.
     */
    private var forecastTask: WeatherLoadTask? = null
    private var currentWeatherTask: WeatherLoadTask? = null
    /**
     * When false, doUpdateRemoteViews still dispatches its event but skips reading options and
     * calling updateViews.
     */
    private var updateEnabled = true

    init {
        // Re-applies the aggressive-background-download setting to current weather each time
        // remote config changes.
        this.autoUpdateCallback = {
            val val_ = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed
            this.locationRef.getLocation().weather.current.setAutoUpdate(val_)
        }

        // On screen on: clears the download delay and, if the provider of the last response is
        // limited in background, starts a current-weather load with 5 * 60 * 1000 = 300000 ms as
        // its second argument; the subclass hook runs in either case.
        this.downloadDelayCallback = {
            val currentWeather = this.locationRef.getLocation().weather.current
            currentWeather.setDownloadDelay(0)
            val provider = currentWeather.lastResponseProviderId
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider)) {
                currentWeather.loadWeatherTask(true, 5 * 60 * DateUtils.SECOND_IN_MILLIS, false)
            }
            this.onDownloadDelayReset()
        }

        // On screen off: for a provider limited in background, sets the download delay to the
        // remote-config value limit_background_weather_delay_ms; the subclass hook runs in either
        // case.
        this.backgroundLimitCallback = {
            val currentWeather = this.locationRef.getLocation().weather.current
            val provider = currentWeather.lastResponseProviderId
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider)) {
                val delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                currentWeather.setDownloadDelay(delay)
            }
            this.onBackgroundLimited()
        }
    }

    fun refreshWeather() {
        Logger.debug(logTag, "onRefreshWeather: myIsRefreshing=%b", refreshing)
        if (refreshing) {
            return
        }

        lastRefreshTime = System.currentTimeMillis()

        val location = this.locationRef.getMomentModel().location
        val weather = location.weather
        // A task that is already finished gets no listener and does not keep refreshing on; only
        // pending tasks are stored in the fields.
        val currentWeatherTask = weather.current.loadWeatherTask(true, 0, true)
        // Local flag shadowing the field: true if any requested load is still pending, e.g.
        // current done at once but forecast pending gives true; written to the field only after
        // both loads are started.
        var refreshing: Boolean
        val finished = currentWeatherTask.isFinished
        if (!finished) {
            this.currentWeatherTask = currentWeatherTask
            currentWeatherTask.onFinishSignal.addListener(this.currentTaskListener)
            refreshing = true
        } else {
            refreshing = false
        }

        Log.debug(logTag, "onRefreshWeather: currentWeatherReloadTask=" + currentWeatherTask + ", finished=" + finished)
        if (showForecast) {
            val forecastTask = weather.forecast.loadWeatherTask(true, 0, true)
            val finished = forecastTask.isFinished
            if (!finished) {
                this.forecastTask = forecastTask
                forecastTask.onFinishSignal.addListener(this.forecastTaskListener)
                refreshing = true
            }

            Log.debug(logTag, "onRefreshWeather: forecastTask=" + forecastTask + ", finished=" + finished)
        }

        this.refreshing = refreshing
        Log.debug(logTag, "onRefreshWeather: show refreshing=" + refreshing)
        // Redraws at once so the subclass can show the refreshing state; the closing redraw comes
        // from onLoadFinish.
        this.doUpdateRemoteViews()
    }

    abstract fun createRemoteViews(): RemoteViews?

    fun selectLocation() {
        // Selects the widget's stored locationId on its location object, then redraws unless a
        // refresh is running.
        this.locationRef.getLocation().select(this.locationRef.getInfo().locationId)
        this.requestUpdate()
    }

    fun setUpdateEnabled(enabled: Boolean) {
        updateEnabled = enabled
    }

    /**
     * Base version only parses and logs the new options; subclasses override it to react.
     */
    open fun onOptionsChanged(newOptions: Bundle) {
        val parsedOptions: WidgetOptions = WidgetOptions(newOptions)
        val isPortrait: Boolean = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        Log.debug(logTag, "onAppWidgetOptionsChanged: isPortrait=" + isPortrait + ", " + parsedOptions)
    }

    fun setLogTag(tag: String) {
        this.logTag = tag
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setTheme(theme: WidgetRepository) {
        this.theme = theme
    }

    /**
     * Unless debug flags skip weather updates, puts the current-weather auto-updater in background
     * mode with long server retry intervals before enabling auto update; the subscriptions below
     * are added either way.
     */
    fun start() {
        if (Logger.isEnabled) {
            Log.info("WidgetController.start(), id=" + getWidgetId())
        }

        started = true
        val location = this.locationRef.getLocation()
        location.onChange.add(locationChangeListener)

        val weather = location.weather
        if (!DebugFlags.skipWeatherUpdate) {
            if (BuildFlags.loadWeatherFromCache) Host.shared.model.locationManager.updateWeatherFromCache(locationRef.getInfo().locationId, "current")
            val currentWeather = weather.current
            val weatherUpdater = currentWeather.autoUpdater
            weatherUpdater.background = true
            weatherUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS)
            currentWeather.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed)
        }

        YoModel.remoteConfig.onChange.add(this.autoUpdateCallback)
        TemperatureFormatter.onChange.add(unitsListener)
        Host.screenOnEvent.add(this.downloadDelayCallback)
        Host.screenOffEvent.add(this.backgroundLimitCallback)

        this.onStart()
    }

    protected abstract fun onStart()
    protected abstract fun updateViews()

    /**
     * Called with false by each task listener and with true by its own scheduled retry. Example:
     * refresh began at t and both tasks end at t+2350 ms, so remainder 350 > 20 and it reschedules
     * 650 ms later, at t+3000, where it redraws without delaying again; at t+2010 the remainder 10
     * lets it redraw at once.
     */
    private fun onLoadFinish(immediate: Boolean) {
        Log.debug(logTag, "onLoadFinish: f=" + immediate)
        if (currentWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        if (forecastTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        val elapsed = System.currentTimeMillis() - lastRefreshTime
        val remainder = elapsed % SECOND_MILLIS
        // wait until the current second ends so the refresh animation completes its cycle
        if (!immediate && remainder > 20L) {
            val delay = SECOND_MILLIS - remainder
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", delay)
            Platform.getThreadController().schedule({ onLoadFinish(true) }, delay)
            return
        }
        Log.debug(logTag, "onLoadFinish: all tasks finished")
        refreshing = false
        doUpdateRemoteViews()
    }

    /**
     * Dispatches its event to listeners before the updateEnabled check, so they hear of every
     * attempt. A WidgetServiceDeadException from widgetOptions or a null bundle failing
     * checkNotNull arises outside the try and reaches the caller.
     */
    private fun doUpdateRemoteViews() {
        eventDispatcher.dispatch(Event("doUpdateRemoteViews"))
        if (!updateEnabled) {
            return
        }
        val bundle = widgetOptions
        val currentOptions = WidgetOptions(checkNotNull(bundle))
        if (DebugFlags.logWidgetSize) {
            val sizes = currentOptions.getSizes()
            if (sizes != null) {
                for (size in sizes) {
                    logDebug(logName, "updating view: widget size %s", size)
                }
            } else {
                logDebug(logName, "updating view: %s", currentOptions)
            }
        }
        // Errors from updateViews are logged and swallowed, except in debug builds where they are
        // rethrown wrapped in RuntimeException.
        try {
            updateViews()
        } catch (e: Exception) {
            Logger.error(e)
            if (DebugFlags.isDebug) {
                throw RuntimeException(e)
            }
        }
    }

    protected fun logDebug(tag: String?, format: String?, vararg args: Any?) {
        if (Logger.isEnabled) {
            Logger.debug(tag, checkNotNull(format), *args)
        }
    }

    open fun onIntentReceived(intent: Intent?) {}

    /**
     * Writes the localized label plus the formatted pressure, or plus "?" when the pressure has an
     * error or the moment has no weather, then colors it through setTextView.
     */
    protected fun setPressureText(remoteViews: RemoteViews, viewId: Int) {
        val momentWeather = this.locationRef.getMomentModel().weather

        val pressure = momentWeather.pressure
        var text = Localizer.localize("Pressure") + " "

        if (pressure.error != null || !momentWeather.have) {
            text += "?"
        } else {
            text += WeatherUtil.formatPressureValue(momentWeather)
        }

        this.setTextView(remoteViews, viewId, text)
    }

    /**
     * Dropped while refreshing; the redraw at the end of the refresh covers it.
     */
    fun requestUpdate() {
        if (refreshing) {
            return
        }
        this.doUpdateRemoteViews()
    }

    /**
     * In device theme mode the layout's own color stays. Otherwise ORing with -0x1000000
     * (0xFF000000) forces full opacity, so a theme color 0x336699 is drawn as 0xFF336699.
     */
    protected fun applyThemeColor(remoteViews: RemoteViews, viewId: Int) {
        val theme = this.theme
        if (theme.mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
            return
        }
        val color = theme.textColor
        remoteViews.setTextColor(viewId, color or -0x1000000)
    }

    protected fun setTextView(remoteViews: RemoteViews, viewId: Int, text: String?) {
        remoteViews.setTextViewText(viewId, text)
        this.applyThemeColor(remoteViews, viewId)
    }

    protected fun setRefreshClick(remoteViews: RemoteViews) {
        val pendingIntent = this.createRefreshPendingIntent()
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent)
    }

    /**
     * Null while refreshing, leaving the refresh button without a click intent in that redraw;
     * otherwise a broadcast of yo.widget.ACTION_REFRESH limited to this package, with the widget
     * id under extra_widget_id.
     */
    protected fun createRefreshPendingIntent(): PendingIntent? {
        return if (refreshing) {
            null
        } else createRefreshIntent().let {
                val requestCode = nextRequestCode()
                return PendingIntentHelper.getBroadcast(context, requestCode, it, PendingIntent.FLAG_UPDATE_CURRENT)
            }
    }

    /**
     * Increments the counter shared by all controllers, so codes start at 1001 and differ between
     * calls; distinct request codes keep FLAG_UPDATE_CURRENT from overwriting the extras of
     * another PendingIntent whose intent is otherwise equal.
     */
    fun nextRequestCode(): Int {
        return ++requestCounter
    }

    /**
     * Passes providerId as createUpdateIntent's viewId argument, so it is sent as the
     * extra_target_id extra.
     */
    protected fun createLocationPendingIntent(): PendingIntent {
        val c = this.locationRef.getInfo().widgetId
        return createUpdateIntent(this.context, c, this.locationRef.getLocation().id, providerId)
    }

    /**
     * Undoes start: detaches pending task listeners and the location, remote-config, units and
     * screen listeners, clears eventDispatcher, runs the subclass hook, and disposes locationRef
     * last because the earlier steps read the location through it. started and refreshing are left
     * as they are.
     */
    fun dispose() {
        logDebug(this.logTag, "dispose: id=" + getWidgetId())
        disposed = true

        if (this.currentWeatherTask != null) {
            currentWeatherTask?.onFinishSignal?.removeListener(this.currentTaskListener)
        }
        this.currentWeatherTask = null

        if (forecastTask != null) {
            forecastTask?.onFinishSignal?.removeListener(this.forecastTaskListener)
        }
        forecastTask = null

        val location = this.locationRef.getLocation()
        if (location.onChange.hasListener(this.locationChangeListener)) {
            location.onChange.remove(this.locationChangeListener)
        }

        YoModel.remoteConfig.onChange.removeListener(this.autoUpdateCallback)
        TemperatureFormatter.onChange.remove(unitsListener)
        Host.screenOnEvent.removeListener(this.downloadDelayCallback)
        Host.screenOffEvent.removeListener(this.backgroundLimitCallback)
        eventDispatcher.removeAll()
        onDispose()
        locationRef.dispose()
    }

    protected abstract fun onDispose()

    /**
     * Wraps any exception from AppWidgetManager in WidgetServiceDeadException; the returned bundle
     * itself may still be null.
     */
    protected val widgetOptions: Bundle?
        get() {
            val manager = AppWidgetManager.getInstance(context)
            try {
                return manager.getAppWidgetOptions(this.locationRef.getInfo().widgetId)
            } catch (e: Exception) {
                throw WidgetServiceDeadException(e)
            }
        }

    protected fun createProviderIntent(c: Class<*>?): Intent {
        return createProviderIntent(c, this.context, this.locationRef.getInfo().widgetId)
    }

    fun getWidgetId(): Int {
        return locationRef.getInfo().widgetId
    }

    protected fun getInfo(): WidgetInfo {
        return info
    }

    class WidgetServiceDeadException(cause: Exception?) : RuntimeException(cause)
    companion object  {
        @JvmField
        var updatesEnabled: Boolean = true

        @JvmStatic
        fun openApp(context: Context, locationId: String?, date: String?, time: String?) {
            openLocationActivity(context, locationId, date, time)
        }

        @JvmStatic
        fun createUpdatePendingIntent(context: Context?, widgetId: Int, location: String?, viewId: Int): PendingIntent {
            return createUpdateIntent(context, widgetId, location, viewId)
        }

        /**
         * Builds an APPWIDGET_UPDATE broadcast to NanoWidgetProvider carrying the widget id,
         * locationId, a null date and extra_target_id; context must not be null because of the !!
         * below.
         */
        fun createUpdateIntent(context: Context?, id: Int, location: String?, viewId: Int): PendingIntent {
            val i = Intent(context, NanoWidgetProvider::class.java)
            i.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            i.putExtra("locationId", location)
            i.putExtra("date", null as String?)
            i.putExtra("extra_target_id", viewId)
            val requestCode = ++requestCounter
            return PendingIntentHelper.getBroadcast(context!!, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Intent that starts class c in a fresh task (NEW_TASK with CLEAR_TASK) for this widget
         * id, marked as not a new widget.
         */
        fun createProviderIntent(c: Class<*>?, context: Context?, widgetId: Int): Intent {
            val i = Intent(context, c)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            i.putExtra("extra_new_widget", false)
            return i
        }

        /**
         * Starts the main activity with action open and the location, date and time extras;
         * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, and CLEAR_TASK
         * discards the existing task first.
         */
        fun openLocationActivity(context: Context, locationId: String?, date: String?, time: String?) {
            val intent: Intent = MainActivityIntents.createMainIntent(context)
            intent.action = "open"
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", date)
            intent.putExtra("time", time)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }

        /**
         * Shared by every controller and by createUpdateIntent; it starts at 1000 and only grows.
         */
        @JvmField
        var requestCounter = 1000
        /**
         * 1000 ms; onLoadFinish aligns the final redraw to multiples of this.
         */
        private val SECOND_MILLIS: Long = TimeUnit.SECONDS.toMillis(1)
    }

    /** Opens the app on this widget's location, "#home" for a widget that follows the home. */
    fun openAppForLocation(date: String?, time: String?) {
        openApp(context, locationRef.getLocation().id, date, time)
    }

    /** Shows the views on the placed widget. */
    fun updateWidget(views: RemoteViews) {
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views)
    }

    /** Opens the app at the widget's location, live. */
    protected fun createOpenPendingIntent(): PendingIntent {
        val intent = MainActivityIntents.createMainIntent(context)
        intent.putExtra("locationId", locationRef.getLocation().id)
        intent.putExtra("live", true)
        return PendingIntentHelper.getActivity(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}

/*
 * Renders a home-screen clock widget into RemoteViews and pushes it to AppWidgetManager, using
 * GridUpdater-based views when providerId is 6 and ItemUpdater-based views otherwise. Each rebuild
 * disposes the previous updaters, then creates either one updater sized from the current
 * orientation or, on API 31+ with reported sizes, one updater per size whose views
 * RemoteViewsMerger combines. onStart subscribes to moment-model changes, widget selection
 * changes, an alarms content observer and, in debug builds, a screen-on receiver; onDispose
 * removes them. Incoming update broadcasts tagged with target id 3 are routed back to the live
 * updaters.
 */
package clockwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.SizeF
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import kotlin.math.roundToInt

import cj.ForecastViewFactory

import app.main.MainActivityIntents

import time.TimeUtils

import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider

import app.host3.Host
import app.host3.MomentChangeEvent

import widgethelper.WidgetHelper

import forecast.widget.WidgetIntentFactory
import forecast.widget.NotificationIntentFactory

import app.widget3.WidgetOptions
import responsive.RemoteViewsMerger
import widgetoptions.PendingIntentProvider

import display.WidgetSizeUtils
import n5.PendingIntentHelper

import app.log.Logger
import core.AppContext
import core.DebugFlags
import core.Log

import app.image.Check
import build.BuildFlags
import alarms.AlarmContract

import rs.lib.mp.event.Event

/**
 * The log name passed to the base class depends only on whether info.providerId is 6, the same
 * test that selects the responsive layout and the small configuration activity.
 */
class ClockWidgetController(context: Context, info: WidgetInfo) : WidgetController(context, info, if (info.providerId == 6) "SmallClockWidgetController" else "BigClockWidgetController") {
    private val widgetHelper: WidgetHelper = WidgetHelper(context)
    /**
     * Opened in onStart and kept open so the content observer registered on it stays attached;
     * onDispose unregisters the observer and closes it.
     */
    private var alarmCursor: Cursor? = null
    private var alarmObserver: ContentObserver? = null
    /**
     * On rotation the size is recomputed before requesting an update; checkNotNull throws if
     * widgetOptions is null at that moment.
     */
    private val settingsListener: Host.OrientationListener = object : Host.OrientationListener {
        override fun onOrientationChanged(isPortrait: Boolean) {
            updateWidgetSize(checkNotNull(widgetOptions))
            requestUpdate()
        }
    }
    /**
     * Updaters from the latest build. Every build path clears this list first, so updaters from
     * earlier builds cannot outlive the views they produced.
     */
    private val updaters: ArrayList<WidgetUpdater> = ArrayList()
    /**
     * Ignored while refreshing is set, so model changes that happen during a refresh do not queue
     * further updates.
     */
    private val momentListener: (Event) -> Unit = { event ->
        if (Logger.enabled) {
            Log.debug(logName, "onMomentModelChange()")
        }
        if (!refreshing) {
            requestUpdate()
        }
    }
    /**
     * The event's widgetId is matched against both the location id and its resolved id. Only on a
     * match is the event's moment copied into the model, invalidated and applied; an update is
     * requested either way.
     */
    private val locationListener: (MomentChangeEvent) -> Unit = { e ->
        if (Check.equalsSafe(locationRef.getLocation().id, e.widgetId) || Check.equalsSafe(locationRef.getLocation().resolvedId, e.widgetId)) {
            val cameraModel: MomentModel = locationRef.getModel()
            cameraModel.moment.assign(e.moment)
            cameraModel.invalidateAll()
            cameraModel.apply()
        }
        requestUpdate()
    }
    /**
     * Registered only in debug builds, from onStart.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                requestUpdate()
            }
        }
    }

    /**
     * Runs at construction, so widgetOptions must already be non-null here. The orientation
     * listener added here is removed in onDispose.
     */
    init {
        if (DebugFlags.enabled) {
            setLogTag(this.toString())
        }
        updateWidgetSize(checkNotNull(widgetOptions))
        val host = Host
        host.addOrientationListener(settingsListener)
    }

    private fun disposeUpdaters() {
        for (o in updaters) {
            o.dispose()
        }
        updaters.clear()
    }

    /**
     * With open true the intent launches the main activity with action "open". Otherwise it is a
     * broadcast to ClockWidgetProvider whose extra_target_id 3 makes onIntentReceived hand it to
     * the updaters, together with the hour index (the location factory passes -1).
     */
    private fun createIntent(open: Boolean, hourIndex: Int): Intent {
        val intent: Intent
        if (open) {
            intent = MainActivityIntents.createMainIntent(context)
            intent.action = "open"
        } else {
            intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("extra_target_id", 3)
            intent.putExtra("extra_item_id", hourIndex)
        }
        return intent
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. Because intents that
     * differ only in extras match, callers pass a fresh request code to keep each pending intent
     * separate.
     */
    private fun createPendingIntent(intent: Intent, open: Boolean, requestCode: Int): PendingIntent {
        val pendingIntent: PendingIntent
        if (open) {
            pendingIntent = PendingIntentHelper.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent = PendingIntentHelper.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return pendingIntent
    }

    /**
     * The date is formatted with TimeUtils.formatDate, and the widget id and location id let the
     * receiver tell which widget and location the tap belongs to.
     */
    private fun putDateExtras(intent: Intent, date: Long) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationRef.getInfo().widgetId)
        intent.putExtra("locationId", locationRef.getLocation().id)
        intent.putExtra("date", TimeUtils.formatDate(date))
    }

    /**
     * Options saved in settings take precedence over the launcher bundle. Portrait uses minWidth
     * with maxHeight, and landscape uses maxWidth with minHeight: for example, portrait with min
     * 110x40 and max 250x180 gives width 110 and height 180 before conversion to pixels. The
     * result is only logged here.
     */
    private fun updateWidgetSize(options: Bundle) {
        var sizeOptions = WidgetOptions(options)
        val optionsFromSettings = this.options
        if (optionsFromSettings != null) {
            sizeOptions = optionsFromSettings
        }
        val orientation: Int = context.getResources().getConfiguration().orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val width: Int = if (isPortrait) (sizeOptions.minWidth) else (sizeOptions.maxWidth)
        val widthPixels: Int = WidgetSizeUtils.toPixels(context, width)
        val height: Int = if (isPortrait) (sizeOptions.maxHeight) else (sizeOptions.minHeight)
        val heightPixels: Int = WidgetSizeUtils.toPixels(context, height)
        logDebug(logName, "updateWidgetSize: width=%d, height=%d", widthPixels, heightPixels)
    }

    /**
     * The root and the refresh button refresh, the time opens the alarm list, and the date opens the
     * calendar. The date gets no click handler when no activity resolves the calendar intent.
     */
    private fun bindClickIntents(views: RemoteViews): RemoteViews {
        // The root and the refresh button share one pending intent, so a tap anywhere outside the
        // time and date views triggers a refresh.
        val refreshIntent: PendingIntent? = createRefreshPendingIntent()
        views.setOnClickPendingIntent(R.id.root, refreshIntent)
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent)
        val alarmIntent = Intent("android.intent.action.SHOW_ALARMS")
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 and flags 0 are used for both the alarm and the calendar pending intents;
        // they differ in their intents, so they do not collide.
        val alarmPendingIntent: PendingIntent? = PendingIntentHelper.getActivity(context, 0, alarmIntent, 0)
        views.setOnClickPendingIntent(R.id.time, alarmPendingIntent)
        val calendarIntent = Intent("android.intent.action.VIEW")
        calendarIntent.setComponent(ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"))
        // Skipping the handler when nothing resolves the intent means taps on the date do nothing
        // instead of failing to start an activity.
        if (BuildFlags.canResolveIntent(context, calendarIntent)) {
            val calendarPendingIntent: PendingIntent? = PendingIntentHelper.getActivity(context, 0, calendarIntent, 0)
            views.setOnClickPendingIntent(R.id.date, calendarPendingIntent)
        }
        return views
    }

    private fun createConfigurePendingIntent(): PendingIntent? {
        // Incrementing the counter shared through WidgetController gives every configure pending
        // intent its own request code.
        val requestCode: Int = ++WidgetController.requestCounter
        var configurationClass: Class<*> = ClockWidgetConfigurationActivity::class.java
        if (locationRef.getInfo().providerId == 6) {
            configurationClass = ClockSmallWidgetConfigurationActivity::class.java
        }
        val intent: Intent = createProviderIntent(configurationClass)
        return PendingIntentHelper.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Builds views for the non-6 providers. The single-view path wires a listener and a done hook
     * and starts the updater; in the per-size loop the updaters are only built.
     */
    private fun buildRemoteViews(): RemoteViews {
        disposeUpdaters()
        val options = WidgetOptions(checkNotNull(widgetOptions))
        val orientation: Int = context.getResources().getConfiguration().orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val width: Int = WidgetSizeUtils.toPixels(context, if (isPortrait) (options.minWidth) else (options.maxWidth))
        val height: Int = WidgetSizeUtils.toPixels(context, if (isPortrait) (options.maxHeight) else (options.minHeight))
        val list = options.getSizes()
        // Size-keyed RemoteViews need API 31. Below that, or when the launcher reports no sizes, a
        // single layout is built from the min/max dimensions chosen by orientation.
        if (list == null || list.isEmpty() || Build.VERSION.SDK_INT < 31) {
            val item = ItemUpdater(locationRef)
            item.setTheme(getTheme())
            item.setWidth(width)
            item.setHeight(height)
            item.setRefreshing(refreshing)
            item.setConfigureIntentProvider(object : PendingIntentProvider {
                override fun build(): PendingIntent? {
                    return createConfigurePendingIntent()
                }
            })
            item.setOpenIntentProvider(object : PendingIntentProvider {
                override fun build(): PendingIntent? {
                    return createOpenPendingIntent()
                }
            })
            item.setListener(this)
            // On completion updateViews runs createRemoteViews again, which disposes this updater
            // and builds a fresh set.
            item.doneEvent.add { updateViews() }
            item.start()
            updaters.add(item)
            return bindClickIntents(item.build())
        }
        // Keyed by the launcher-reported sizes so the merged RemoteViews can let the launcher pick
        // the layout matching its current size.
        val views: MutableMap<SizeF, RemoteViews> = HashMap()
        for (sizeF in list) {
            val item = ItemUpdater(locationRef)
            item.setTheme(getTheme())
            // Reported sizes are fractional and are rounded before conversion: a width of 180.6
            // becomes 181, then pixels.
            item.setWidth(WidgetSizeUtils.toPixels(context, sizeF.getWidth().roundToInt()))
            item.setHeight(WidgetSizeUtils.toPixels(context, sizeF.getHeight().roundToInt()))
            item.setRefreshing(refreshing)
            item.setConfigureIntentProvider(object : PendingIntentProvider {
                override fun build(): PendingIntent? {
                    return createConfigurePendingIntent()
                }
            })
            item.setOpenIntentProvider(object : PendingIntentProvider {
                override fun build(): PendingIntent? {
                    return createOpenPendingIntent()
                }
            })
            updaters.add(item)
            views.put(sizeF, bindClickIntents(item.build()))
        }
        return RemoteViewsMerger.merge(views)
    }

    /**
     * Builds views for providerId 6 with GridUpdater. It follows the same API 31 and empty-size
     * fallback as buildRemoteViews, with orientation taken from the configuration.
     */
    private fun buildResponsiveViews(): RemoteViews {
        disposeUpdaters()
        val options = WidgetOptions(checkNotNull(widgetOptions))
        val list = options.getSizes()
        if (list == null || list.isEmpty() || Build.VERSION.SDK_INT < 31) {
            val updater: GridUpdater = createSizeUpdater()
            val orientation: Int = context.getResources().getConfiguration().orientation
            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
            updater.setSize(WidgetSizeUtils.toPixels(context, if (isPortrait) (options.minWidth) else (options.maxWidth)),
                    WidgetSizeUtils.toPixels(context,
                            if (isPortrait) (options.maxHeight) else (options.minHeight)),
                    isPortrait)
            updater.setListener(this)
            updater.start()
            // The done hook rebuilds and pushes all views through updateViews once the updater
            // finishes.
            updater.doneEvent.add { updateViews() }
            updaters.add(updater)
            return bindClickIntents(updater.build())
        }
        val views: MutableMap<SizeF, RemoteViews> = HashMap()
        for (sizeF in list) {
            val updater: GridUpdater = createSizeUpdater()
            val width: Int = WidgetSizeUtils.toPixels(context, sizeF.getWidth().roundToInt())
            val height: Int = WidgetSizeUtils.toPixels(context, sizeF.getHeight().roundToInt())
            // Each size decides its own portrait flag: a height strictly greater than its width
            // counts as portrait, so a 200x200 size is treated as landscape.
            updater.setSize(width, height, sizeF.getHeight() > sizeF.getWidth())
            updaters.add(updater)
            views.put(sizeF, bindClickIntents(updater.build()))
        }
        if (DebugFlags.verboseLog) {
            Log.debug(logName, "view count " + views.size)
        }
        return RemoteViewsMerger.merge(views)
    }

    /**
     * Wires a GridUpdater to this controller: the open and configure providers, two intent
     * factories, the host's selection for this widget id, and the current refreshing and
     * auto-refresh flags.
     */
    private fun createSizeUpdater(): GridUpdater {
        val updater = GridUpdater(locationRef.getModel())
        updater.setForecastView(ForecastViewFactory.create(getTheme(), getInfo()))
        updater.builder.setOpenIntentProvider(object : PendingIntentProvider {
            override fun build(): PendingIntent? {
                return createOpenPendingIntent()
            }
        })
        updater.builder.setConfigureIntentProvider(object : PendingIntentProvider {
            override fun build(): PendingIntent? {
                return createConfigurePendingIntent()
            }
        })
        // Each invocation builds a new pending intent with nextRequestCode(), so every hour cell
        // keeps its own extras.
        val dateIntentFactory = WidgetIntentFactory { hourIndex, open, info, time ->
            val intent: Intent = createIntent(open, hourIndex)
            putDateExtras(intent, time)
            createPendingIntent(intent, open, nextRequestCode())
        }
        // Location taps reuse createIntent with hour index -1 and carry location and time extras
        // instead of date extras.
        val locationIntentFactory = NotificationIntentFactory { hourIndex, open, locationInfo, time ->
            val intent: Intent = createIntent(open, -1)
            putLocationExtras(intent, locationInfo, time)
            createPendingIntent(intent, open, nextRequestCode())
        }
        updater.setDateIntentFactory(dateIntentFactory)
        updater.setLocationIntentFactory(locationIntentFactory)
        val selectionController = Host.widgetSelectionController
        updater.setSelection(selectionController.selectionFor(locationRef.getInfo().widgetId))
        updater.setForecastView(ForecastViewFactory.create(getTheme(), getInfo()))
        updater.setRefreshing(refreshing)
        updater.setAutoRefreshEnabled(autoRefreshEnabled)
        return updater
    }

    /**
     * A time of 0 marks the live moment: the intent carries "live" = true instead of a formatted
     * time.
     */
    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, time: Long) {
        intent.putExtra("locationId", locationRef.getLocation().id)
        if (time == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(time))
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationRef.getInfo().widgetId)
    }

    /**
     * The base class handles the new options first; the size is then recomputed from the new
     * bundle and a redraw is requested.
     */
    override fun onOptionsChanged(newOptions: Bundle) {
        super.onOptionsChanged(newOptions)
        updateWidgetSize(newOptions)
        requestUpdate()
    }

    /**
     * Nothing is handled while auto refresh is off. Intents tagged with target id 3 are offered to
     * the updaters in order until one accepts. Other intents launch the app only if their extras
     * carry a locationId.
     */
    override fun onIntentReceived(intent: Intent?) {
        super.onIntentReceived(intent)
        if (!autoRefreshEnabled) {
            return
        }
        if (intent != null && intent.getIntExtra("extra_target_id", -1) == 3) {
            for (u in updaters) {
                if (u.handleIntent(intent)) {
                    break
                }
            }
            return
        }
        if (intent?.extras?.getString("locationId") != null) {
            launchApp()
        }
    }

    /**
     * Picks the builder by providerId: 6 uses the GridUpdater layouts, any other id the
     * ItemUpdater layouts.
     */
    override fun createRemoteViews(): RemoteViews {
        var views: RemoteViews
        if (locationRef.getInfo().providerId == 6) {
            views = buildResponsiveViews()
        } else {
            views = buildRemoteViews()
        }
        return views
    }

    /**
     * Undoes what onStart and init registered. Unregistering uses the same DEBUG guard as
     * registering, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    protected override fun onDispose() {
        if (BuildFlags.DEBUG) {
            context.unregisterReceiver(screenReceiver)
        }
        locationRef.getModel().onChange.remove(momentListener)
        val host = Host
        host.widgetSelectionController.changeEvent.remove(locationListener)
        host.removeOrientationListener(settingsListener)
        disposeUpdaters()
        // The field is copied to a local so the null check holds for the calls that follow.
        val cursor = alarmCursor
        if (cursor != null) {
            cursor.unregisterContentObserver(alarmObserver)
            cursor.close()
        }
        alarmCursor = null
        alarmObserver = null
    }

    /**
     * The update is requested before the listeners are attached. The alarms query can return null,
     * in which case no observer is attached and alarm changes are not seen.
     */
    protected override fun onStart() {
        requestUpdate()
        locationRef.getModel().onChange.add(momentListener)
        val host = Host
        host.widgetSelectionController.changeEvent.add(locationListener)
        if (BuildFlags.DEBUG) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_SCREEN_ON)
            context.registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        }
        alarmCursor = context.getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null, null, null, null)
        val handler: Handler? = AppContext.get().handler
        // If the app handler is null, ContentObserver delivers onChange on an arbitrary thread
        // instead of a handler thread.
        alarmObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log.info(logName, "onAlarmsUpdated")
                // Alarm changes call updateViews directly, bypassing requestUpdate and the
                // refreshing check used by the model listener.
                updateViews()
            }
        }
        val cursor = alarmCursor
        if (cursor != null) {
            cursor.registerContentObserver(alarmObserver)
        }
    }

    /**
     * Rebuilds the full RemoteViews through createRemoteViews and replaces the widget's content
     * for this widget id.
     */
    protected override fun updateViews() {
        if (Logger.enabled) {
            Log.debug(logName, "doUpdateRemoteViews(), id=" + getWidgetId())
        }
        val remoteViews: RemoteViews = createRemoteViews()
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), remoteViews)
    }

    companion object
}

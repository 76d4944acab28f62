/*
 * Keeps one WidgetController per placed app widget in a SparseArray keyed by widget id, and drives
 * the controllers as a group. start restores controllers from the saved widget list on the model
 * thread and purges widgets the system no longer binds. createWidget and onWidgetConfigFinish2 add
 * controllers for new or reconfigured widgets. Each registration or removal ensures that one
 * broadcast receiver exists, and that receiver routes refresh intents to the matching controller's
 * refreshWeather. Other methods update, resume or reselect locations across all controllers, and
 * widgetAddedEvent reports each newly registered widget id.
 */
package app.widget3

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.SparseArray
import android.os.Build
import app.host3.Host
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import app.widget.MiniWidgetController
import app.widget.NanoWidgetController
import clockwidget.ClockWidgetController
import app.log.Logger
import core.Platform
import core.DebugFlags
import core.Log
import forecast.widget.ForecastWidgetController
import inspector.widget.InspectorWidgetController
import java.util.ArrayList
import java.util.HashMap
import rs.lib.mp.event.MotionSignal
import display.WidgetSizeUtils
import app.image.Check
import yo.app.R
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.widget.WidgetController
import yo.widget.WidgetInfo

class WidgetHost(private val context: Context) {
    /**
     * Created on the first registration or removal; while it is set, registerRefreshReceiver
     * returns at once.
     */
    private var refreshReceiver: RefreshReceiver? = null
    val widgetAddedEvent = MotionSignal<Int>()

    private val controllers = SparseArray<WidgetController>()
    /**
     * Set by start after restoreWidgets returns. updateWidgets calls start only while this is
     * false.
     */
    private var restored = false
    fun onWidgetsChanged() {

    }

    private fun handleRefreshIntent(intent: Intent) {
        // -1 is the fallback for a missing extra, so such intents are ignored.
        val widgetId = intent.getIntExtra("extra_widget_id", -1)
        if (widgetId == -1) return
        val controller = controllers[widgetId]
        Check.notNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId))
        // An id with no registered controller is reported through DebugFlags and the refresh is
        // dropped.
        if (controller == null) {
            DebugFlags.report("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", controllers.size(), widgetId, intent))
            return
        }
        controller.refreshWeather()
    }

    /**
     * The controller is stored before widgetAddedEvent fires, so handlers can already find it
     * through getController or getControllers.
     */
    private fun registerController(widgetId: Int, controller: WidgetController) {
        controllers.put(widgetId, controller)
        onWidgetsChanged()
        registerRefreshReceiver()
        widgetAddedEvent.dispatch(widgetId)
    }

    /**
     * Scans in ascending widget id order and returns the first controller whose location id is
     * exactly "#home", or null if there is none.
     */
    fun findHomeController(): WidgetController? {
        val count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            // registerController only stores non-null controllers, so this throw only covers the
            // nullable return of the lookup.
            val controller = controllers[key] ?: throw IllegalStateException("Required value was null.")
            val locationId = controller.locationRef.getLocation().id
            if ("#home" == locationId) return controller
        }
        return null
    }

    fun isRestored(): Boolean {
        return restored
    }

    fun updateAllControllers() {
        val count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            val controller = controllers[key] ?: throw IllegalStateException("Required value was null.")
            // Disposed controllers may still sit in the array, so they are skipped.
            if (controller.disposed) continue
            controller.selectLocation()
        }
    }

    fun start() {
        restoreWidgets()
        restored = true
    }

    /**
     * The widget settings screen has gone: the placed widgets redraw with its settings and keep
     * running.
     */
    fun stop() {
        for (controller in getControllers()) {
            if (controller.disposed) continue
            controller.requestUpdate()
        }
    }

    /**
     * Redraws every widget, restoring them first when the host holds none yet.
     */
    fun updateWidgets() {
        if (!restored) {
            start()
        }
        for (controller in getControllers()) {
            if (controller.disposed) continue
            controller.requestUpdate()
        }
    }

    fun resumeAllControllers() {
        val count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            val controller = controllers[key] ?: throw IllegalStateException("Required value was null.")
            // Controllers that are already started are left alone, so repeated calls do not start
            // one twice.
            if (controller.isStarted()) continue
            controller.start()
        }
    }

    /**
     * Removing an unknown id changes nothing in the SparseArray. The receiver stays registered
     * even when no controllers remain.
     */
    fun removeController(widgetId: Int) {
        controllers.remove(widgetId)
        onWidgetsChanged()
        registerRefreshReceiver()
    }

    private fun registerRefreshReceiver() {
        if (refreshReceiver != null) return
        refreshReceiver = RefreshReceiver()
        val filter = IntentFilter("yo.widget.ACTION_REFRESH")
        // Context.RECEIVER_EXPORTED exists from API 33. Passing it lets refresh broadcasts sent
        // from outside the app process reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(refreshReceiver, filter)
        }
        if (Logger.isDebug) {
            Logger.logTagged("WidgetHost", "registerReceiver: receiver registered")
        }
    }

    /**
     * Must run on the model thread and only after the host model has loaded; otherwise it throws.
     * For each saved widget it does one of the following. If the location info is not cached, it
     * queues a download and skips the widget. If providerId is -1, it skips the widget. If
     * AppWidgetManager has no info for the id, it marks the widget for purging. Otherwise it
     * creates and starts a controller unless one exists. Purged ids are removed after the loop,
     * and the list is saved only if at least one was purged.
     */
    private fun restoreWidgets() {
        val workerRunner = Platform.getInstance().getModelThreadController()
        workerRunner.checkThread()

        val host = Host
        val hostModel = host.getModel()
        if(!host.isLoadFinished) {
            throw IllegalStateException("HostModel is not loaded yet")
        }
        val widgetRepository = hostModel.widgetManager
        val locationManager = hostModel.locationManager
        val list = widgetRepository.getWidgets()
        if (Logger.isDebug)  {
            Log.i("Restoring widgets, size=" + list.size)
        }
        // One map serves every analytics event; only its "value" entry is overwritten each time.
        val params = HashMap<String, String>()
        val haveWidgets = !list.isEmpty()
        params["value"] = haveWidgets.toString()
        AnalyticsFacade.logEvent(
            "widgets_have",
            params
        )
        if (haveWidgets) {
            val widgetIconSet = widgetRepository.getIconSetName()
            params["value"] = widgetIconSet
            AnalyticsFacade.logEvent("widgets_icon_set", params)
        }
        val purgedIds = ArrayList<Int>()
        for (w in list) {
            val resolvedId = locationManager.resolveId(w.locationId)
            val locationInfo = LocationInfoCache.getOrNull(resolvedId)
            if (locationInfo == null)  {
                CrashlyticsFacade.run {
                    setString("locationId", w.locationId)
                    setString("resolvedId", resolvedId)
                    recordException(IllegalStateException("location info missing, skipped, loading info..."))
                }
                // trigger location info loader
                resolvedId?.let {
                    // The widget is neither purged nor given a controller, so a later restore
                    // handles it again.
                    DownloadLocationInfoWorker.enqueueDownload(resolvedId, "WidgetHost")
                }
                continue
            }
            val providerId = w.providerId
            if (providerId == -1) continue
            // Ids past the end of the provider name list are logged as "?".
            params["value"] = if (providerId < ProviderNames.getNames().size) {
                ProviderNames.getNames()[providerId]
            } else {
                "?"
            }
            AnalyticsFacade.logEvent("widgets_provider", params)
            val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(w.widgetId)
            val isAlive = info != null
            if (Logger.isDebug) {
                Logger.log("restore widget, id=" + w.widgetId + ", bound=" + isAlive + ", providerId=" + providerId)
            }
            // No AppWidgetInfo means the system no longer binds this id. The saved entry is
            // removed after the loop rather than while list is being iterated.
            if (!isAlive) {
                purgedIds.add(w.widgetId)
                continue
            }
            var controller = getController(w.widgetId)
            if (controller == null) {
                controller = createWidget(Platform.getInstance().getContext(), providerId, w.widgetId)
                // createWidget returns null when the location info is missing or a controller
                // already exists, and start is then skipped.
                controller?.start()
            }
        }
        for (id in purgedIds) {
            widgetRepository.removeWidget(id)
            Log.i("widget purged, id=$id")
        }
        if (purgedIds.isEmpty()) return
        hostModel.widgetManager.save()
    }

    /**
     * Returns fixed fallback sizes for each provider id, with min and max set equal. For providers
     * 1, 4, 5 and 6, the width comes from a dimension resource through WidgetSizeUtils. Any id
     * other than 1 to 6 throws IllegalStateException.
     */
    fun getDefaultOptions(providerId: Int): WidgetOptions {
        val w: WidgetOptions
        when (providerId) {
            1 -> {
                val min = WidgetSizeUtils.getDimension(context, R.dimen.mini_widget_min_width)
                w = WidgetOptions(min, 68, min, 68)
            }
            2 -> w = WidgetOptions(58, 68, 58, 68)
            3 -> w = WidgetOptions(304, 153, 304, 153)
            4 -> {
                val min = WidgetSizeUtils.getDimension(context, R.dimen.inspector_widget_min_width)
                w = WidgetOptions(min, 145, min, 145)
            }
            5 -> {
                val min4x2 = WidgetSizeUtils.getDimension(context, R.dimen.clock_widget_min_width)
                w = WidgetOptions(min4x2, 145, min4x2, 145)
            }
            6 -> {
                val min4x1 = WidgetSizeUtils.getDimension(context, R.dimen.small_clock_widget_min_width)
                w = WidgetOptions(min4x1, 58, min4x1, 58)
            }
            else -> throw IllegalStateException("Unexpected widget provider id: $providerId")
        }
        return w
    }

    /**
     * The argument is used as the array key, which registerController sets to the widget id;
     * restoreWidgets passes a widget id here.
     */
    fun getController(providerId: Int): WidgetController? {
        return controllers.get(providerId)
    }

    /**
     * Returns a new list in ascending widget id order, so callers can iterate it while controllers
     * are added or removed.
     */
    fun getControllers(): List<WidgetController> {
        val result: MutableList<WidgetController> = ArrayList()
        val count = controllers.size()
        for (i in 0 until count) {
            val key = controllers.keyAt(i)
            val controller = controllers.get(key)
            if (controller == null) continue
            result.add(controller)
        }
        return result
    }

    private inner class RefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.isDebug) {
                Logger.logFormat("WidgetHost", "onReceive: intent=%s", intent)
            }
            handleRefreshIntent(intent)
        }
    }

    /**
     * Providers 5 and 6 both map to ClockWidgetController, and any other id throws.
     */
    fun createController(context: Context, providerId: Int, widgetInfo: WidgetInfo): WidgetController {
        return when (providerId) {
            1 -> MiniWidgetController(context, widgetInfo)
            2 -> NanoWidgetController(context, widgetInfo)
            3 -> ForecastWidgetController(context, widgetInfo)
            4 -> InspectorWidgetController(context, widgetInfo)
            5, 6 -> ClockWidgetController(context, widgetInfo)
            else -> throw RuntimeException("Unexpected widget provider id: $providerId")
        }
    }

    /**
     * Saves the widget's chosen location and show-controls flag, adding a WidgetInfo record when
     * none exists. It then invalidates the options, notifies the repository and saves it. Every
     * other controller that is not disposed reselects its location. The configured widget's own
     * controller reselects as well. If that widget has no controller yet, one is created,
     * registered and started, but only when its location info is cached.
     */
    fun onWidgetConfigFinish2(providerId: Int, widgetId: Int, locationId: String, isHome: Boolean) {
        if (Logger.isDebug) {
            Logger.log("onWidgetConfigFinish(), widgetId=$widgetId, providerId=$providerId")
        }
        // An id left empty by LocationId.stripGn is rejected before anything is saved.
        if ("" == LocationId.stripGn(locationId)) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        val model = Host.getModel()
        val widgetRepository = model.widgetManager
        var info = widgetRepository.findWidget(widgetId)
        if (info == null) {
            info = WidgetInfo(widgetId, providerId, locationId)
            widgetRepository.addWidget(info)
        }
        // On an existing record only the location and the flag change; its providerId stays as
        // saved.
        info.locationId = locationId
        info.setShowControls(isHome)
        YoModel.options.invalidate()
        widgetRepository.notifyChanged()
        model.widgetManager.save()

        for (i in 0 until controllers.size()) {
            val key = controllers.keyAt(i)
            // The configured widget is handled separately below.
            if (key == widgetId) {
                continue
            }
            val controller = controllers[key] ?: throw IllegalStateException("Required value was null.")
            if (!controller.disposed) {
                controller.selectLocation()
            }
        }
        val controller = controllers[widgetId]
        if (controller != null) {
            controller.selectLocation()
        } else {
            // create controller
            val resolvedId = model.locationManager.resolveId(locationId)
            // Without cached location info no controller is created and no download is queued
            // here, though the settings are already saved.
            val locationInfo = LocationInfoCache.getOrNull(resolvedId) ?: run {
                CrashlyticsFacade.run {
                    setString("locationId", locationId)
                    setString("resolvedId", resolvedId)
                    recordException(IllegalStateException("locationInfo missing"))
                }
                return
            }

            val widgetController = Platform.getInstance().getContext().let { createController(it, providerId, info) }
            registerController(widgetId, widgetController)
            widgetController.start()
        }
    }

    /**
     * Returns null and does nothing for providerId -1 or for a widget id that already has a
     * controller. Otherwise it finds the WidgetInfo, or adds and saves one whose location defaults
     * to "#home". If that location's info is not cached, it queues a download and returns null.
     * The new controller is registered but not started, so the caller must start it.
     */
    fun createWidget(context: Context, providerId: Int, widgetId: Int): WidgetController? {
        if (Logger.isDebug) {
            Logger.log("widgetCreated(), widgetId=$widgetId")
        }
        if (providerId == -1) {
            Logger.warning("WidgetHost.widgetCreated(), providerId is -1, skipped")
            return null
        }

        val controller = controllers[widgetId]
        if (controller != null) {
            Logger.warning("WidgetHost.widgetCreated(), widgetController already exists, widgetId=$widgetId, skipped")
            return null
        }
        val model = Host.getModel()
        val widgetRepository = model.widgetManager
        var info = widgetRepository.findWidget(widgetId)
        if (info == null) {
            info = WidgetInfo(widgetId, providerId, "#home")
            widgetRepository.addWidget(info)
            // Saved at once, so the record persists even when the location check below returns
            // null.
            widgetRepository.save()
        }
        val resolvedId = model.locationManager.resolveId(info.locationId)
        val locationInfo = LocationInfoCache.getOrNull(resolvedId)
        if (locationInfo == null) {
            CrashlyticsFacade.run {
                setString("resolvedId", resolvedId)
                recordException(IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"))
            }

            // trigger location info loader
            resolvedId?.let {
                DownloadLocationInfoWorker.enqueueDownload(resolvedId, "WidgetHost")
            }
            return null
        }
        val widgetController = createController(context, providerId, info)
        registerController(widgetId, widgetController)
        return widgetController
    }

    companion object
}

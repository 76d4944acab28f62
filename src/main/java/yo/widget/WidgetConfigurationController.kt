/*
 * Binds the widget settings section to views in its activity and keeps it in step with Host's
 * widget helper and the model's widget repository. setOptions must run first: it wires the views,
 * shows the first live controller's widget and subscribes to widgetAddedEvent, which onDispose
 * undoes. showWidget sets the widgetId that the switch writes to. setShowControls saves through
 * the repository and then asks live controllers to redraw when autoRefresh is on.
 */
package yo.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import app.host3.Host
import i18n.Localizer
import widgetoptions.WidgetOptions
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCache
import yo.widget.small.NanoWidgetProvider

/**
 * The widget settings section in its activity's views: the placed widget it shows (its location;
 * a tap runs the select callback) with its "show controls" switch, saved to the widget repository.
 */
class WidgetConfigurationController(private val activity: Activity) {
    /** Placed widgets redraw as soon as a setting changes. */
    var autoRefresh = false
    /** The launcher takes pin requests: the "Add widget" button shows. */
    var pinSupported = false
    /** At most this many widgets redraw on one change. */
    var refreshLimit = 0
    /** The request code of the pin request's callback. */
    var requestCodeBase = 0
    private var selectCallback: (() -> Unit)? = null
    /**
     * -1 means no widget is shown; setShowControls then finds nothing and returns.
     */
    private var widgetId = -1
    private var ready = false
    /**
     * The views are looked up when this object is built, so the activity's content view must
     * already be set; a missing id fails here because the properties are non-null.
     */
    private val locationView: TextView = activity.findViewById(R.id.widget_location)
    private val controlsSwitch: CompoundButton = activity.findViewById(R.id.show_controls)
    private val emptyView: TextView = activity.findViewById(R.id.no_widgets)
    private val pinButton: TextView = activity.findViewById(R.id.pin_widget)
    /**
     * A newly added widget hides the empty message and becomes the one shown.
     */
    private val widgetAddedListener: (Int) -> Unit = { id ->
        emptyView.visibility = View.GONE
        showWidget(id)
    }

    fun setSelectCallback(callback: () -> Unit) {
        selectCallback = callback
    }

    fun setOptions(options: WidgetOptions) {
        // The callback is read on each tap, so one set after setOptions still takes effect.
        locationView.setOnClickListener { selectCallback?.invoke() }
        emptyView.text = Localizer.translate("No widgets")
        emptyView.visibility = if (options.hasWidgets) View.GONE else View.VISIBLE
        pinButton.text = Localizer.translate("Add widget")
        // pinSupported is read only here, so it must be set before setOptions.
        pinButton.visibility = if (pinSupported) View.VISIBLE else View.GONE
        pinButton.setOnClickListener { requestPin() }
        controlsSwitch.text = Localizer.translate("Show controls")
        controlsSwitch.setOnCheckedChangeListener { _, checked -> setShowControls(checked) }
        // The first controller that is not disposed decides the shown widget; with none, -1 hides
        // the location row and the switch.
        val first = Host.shared.widgetHelper.getControllers().firstOrNull { !it.disposed }
        showWidget(first?.getWidgetId() ?: -1)
        Host.shared.widgetHelper.widgetAddedEvent.add(widgetAddedListener)
        ready = true
    }

    fun isReady(): Boolean = ready

    /**
     * The placed widgets download their weather now.
     */
    fun onDownloadDelayReset() {
        for (controller in Host.shared.widgetHelper.getControllers()) {
            if (!controller.disposed) controller.refreshWeather()
        }
    }

    /**
     * oldId is ignored; only the new widget is shown.
     */
    fun onWidgetChanged(oldId: Int, newId: Int) {
        showWidget(newId)
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any granted permission among the results triggers a refresh, which still does nothing
        // unless autoRefresh is on.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) refresh()
    }

    fun onDispose() {
        locationView.setOnClickListener(null)
        pinButton.setOnClickListener(null)
        controlsSwitch.setOnCheckedChangeListener(null)
        Host.shared.widgetHelper.widgetAddedEvent.remove(widgetAddedListener)
        selectCallback = null
    }

    /**
     * For example, an id with no repository entry hides the location row and the switch but still
     * becomes widgetId. Otherwise the title comes from the cache for the resolved id, falling back
     * to the raw locationId.
     */
    private fun showWidget(id: Int) {
        widgetId = id
        val info = Host.getModel().widgetManager.findWidget(id)
        val section = if (info == null) View.GONE else View.VISIBLE
        locationView.visibility = section
        controlsSwitch.visibility = section
        if (info == null) return
        val resolvedId = Host.getModel().locationManager.resolveId(info.locationId)
        locationView.text = LocationInfoCache.getOrNull(resolvedId)?.formatTitle() ?: info.locationId
        // Setting isChecked fires the switch listener, which reaches setShowControls with the
        // stored value.
        controlsSwitch.isChecked = info.isShowControls()
    }

    private fun setShowControls(value: Boolean) {
        val repository = Host.getModel().widgetManager
        val info = repository.findWidget(widgetId) ?: return
        // This return stops each showWidget, through the listener above, from saving and redrawing
        // an unchanged value.
        if (info.isShowControls() == value) return
        info.setShowControls(value)
        // Editing a WidgetInfo in place bypasses addWidget and removeWidget, so the repository's
        // change steps are run by hand before saving.
        repository.invalidate()
        repository.notifyChanged()
        repository.save()
        refresh()
    }

    private fun refresh() {
        if (!autoRefresh) return
        // For example, with autoRefresh on, refreshLimit 2 and three live controllers, the first
        // two in getControllers order redraw. The default limit of 0 redraws none.
        Host.shared.widgetHelper.getControllers().filter { !it.disposed }.take(refreshLimit).forEach { it.requestUpdate() }
    }

    private fun requestPin() {
        // The pin callback reopens this activity's class with requestCodeBase as its request code.
        // It must be immutable or mutable explicitly on newer Android.
        val callback = PendingIntent.getActivity(activity, requestCodeBase, Intent(activity, activity.javaClass), PendingIntent.FLAG_IMMUTABLE)
        // The pin request always names NanoWidgetProvider, whatever kind this screen configures.
        AppWidgetManager.getInstance(activity).requestPinAppWidget(ComponentName(activity, NanoWidgetProvider::class.java), null, callback)
    }
}

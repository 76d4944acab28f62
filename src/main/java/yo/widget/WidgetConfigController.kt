package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import app.host3.Host
import geom.Vector2
import widgetoptions.WidgetOptions
import yo.location.ui.mp.search.LocationPickerActivity

/**
 * The configure screen of one placed widget: its settings section, whose location row picks the
 * widget's place; a widget the launcher has just placed is accepted and gets its controller when
 * the screen starts.
 */
class WidgetConfigController(private val activity: Activity) {
    private var newWidget = false
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var providerId = -1
    private var configurationState = Vector2()
    private var section: WidgetConfigurationController? = null

    fun setNewWidget(value: Boolean) {
        newWidget = value
    }

    fun setWidgetId(id: Int) {
        widgetId = id
    }

    fun setConfigurationState(state: Vector2) {
        configurationState = state
    }

    /**
     * The provider id of the widget kind the activity configures.
     */
    fun setActivityWidgetId(id: Int) {
        providerId = id
    }

    fun start() {
        if (newWidget) {
            Host.widgetHelper.createWidget(activity.applicationContext, providerId, widgetId)?.start()
            activity.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        }
        val section = WidgetConfigurationController(activity)
        section.setSelectCallback { activity.startActivityForResult(Intent(activity, LocationPickerActivity::class.java), REQUEST_LOCATION) }
        section.setOptions(WidgetOptions().also { it.hasWidgets = true })
        section.onWidgetChanged(-1, widgetId)
        this.section = section
    }

    fun onDialogResult(first: Int, second: Int) {
    }

    /**
     * A location picked for the widget is stored as its place; the widget shows it at once.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val locationId = data?.getStringExtra("locationId")
        if (requestCode != REQUEST_LOCATION || resultCode != Activity.RESULT_OK || locationId == null) return
        Host.widgetHelper.onWidgetConfigFinish2(providerId, widgetId, locationId, locationId == "#home")
        section?.onWidgetChanged(widgetId, widgetId)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        section?.onPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The widget redraws with the settings made here.
     */
    fun onStop() {
        Host.widgetHelper.getController(widgetId)?.requestUpdate()
    }

    fun dispose() {
        section?.onDispose()
        section = null
    }

    companion object {
        private const val REQUEST_LOCATION = 1
    }
}

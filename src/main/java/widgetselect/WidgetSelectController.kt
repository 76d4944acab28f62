package widgetselect

import android.app.Activity
import android.app.AlertDialog
import app.host3.Host
import widgets.WidgetListener
import yo.lib.mp.model.location.LocationInfoCache

/**
 * A dialog listing the placed widgets by their location's name; the activity, a [WidgetListener],
 * is told the widget picked.
 */
class WidgetSelectController(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    private var selectedId = -1

    fun open() {
        val controllers = Host.shared.widgetHelper.getControllers().filter { !it.disposed }
        val names = controllers.map { LocationInfoCache.getOrNull(it.locationRef.getLocation().resolvedId)?.formatTitle() ?: "" }.toTypedArray()
        dialog = AlertDialog.Builder(activity)
            .setItems(names) { _, which -> select(controllers[which].getWidgetId()) }
            .show()
    }

    private fun select(id: Int) {
        val listener = activity as WidgetListener
        listener.onWidgetSelected(id)
        // Always handed on: the screen may show another widget since (one just added).
        val oldId = selectedId
        selectedId = id
        listener.onWidgetChanged(oldId, id)
    }

    fun release() {
        dialog?.dismiss()
        dialog = null
    }
}

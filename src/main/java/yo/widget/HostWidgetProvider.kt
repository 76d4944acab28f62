/*
 * Receives the launcher's widget broadcasts for one provider id and forwards them to
 * Host.widgetHelper. Most work waits in Host.runWhenReady until the host is ready. An update
 * refreshes a widget's existing controller or creates and starts a new one. A deletion disposes
 * the controllers at once and removes the widgets from the repository later, then saves.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.host3.Host

/**
 * A home-screen widget provider: it hands the widgets of its provider id to their controllers in
 * `Host.widgetHelper` (updates, taps addressed to one widget, resizes, deletions); a deleted widget
 * leaves the widget repository.
 */
open class HostWidgetProvider(private val providerId: Int) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Only ids the manager still lists for this class are handled. An id that has a controller
        // gets requestUpdate; otherwise a controller is created with the application context and
        // started.
        Host.runWhenReady { for (id in appWidgetIds) if (id in appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass))) Host.widgetHelper.getController(id)?.requestUpdate() ?: Host.widgetHelper.createWidget(context.applicationContext, providerId, id)?.start() }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // -1 marks an intent without a single widget id; only update intents that name one widget
        // reach its controller.
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && id != -1) Host.runWhenReady { Host.widgetHelper.getController(id)?.onIntentReceived(intent) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Host.runWhenReady { Host.widgetHelper.getController(appWidgetId)?.onOptionsChanged(newOptions) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Controllers are disposed and unregistered right away, without waiting for the host; the
        // repository changes wait for it.
        for (id in appWidgetIds) {
            Host.widgetHelper.getController(id)?.dispose()
            Host.widgetHelper.removeController(id)
        }
        Host.runWhenReady {
            val repository = Host.getModel().widgetManager
            for (id in appWidgetIds) repository.removeWidget(id)
            repository.save()
        }
    }
}

/*
 * Runs the widget settings screen and hands its work to a WidgetConfigController. onHostReady
 * builds the controller only when the launching intent carries a valid app widget id; otherwise
 * the activity finishes with no controller. Before start is called, the controller receives the
 * configuration state, both widget ids and whether the widget is new. Dialog results always go to
 * the controller. Activity results, permission results and onStop go to it only once
 * isAsyncAccessReady is true, and onBeforeDestroy disposes it if it exists.
 */
package app.widget3

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import app.host.HostActivity
import app.host3.Host
import app.services.CrashlyticsFacade
import app.log.Logger
import geom.Vector2
import ui.DialogResultListener
import yo.app.R
import yo.widget.WidgetConfigController

/**
 * The widgetId given to the constructor reaches the controller as the activity widget id. It is
 * separate from the id read from the intent in onHostReady.
 */
abstract class WidgetConfigActivity(private val widgetId: Int) : HostActivity(Host.activityConfig), DialogResultListener {
    private lateinit var configController: WidgetConfigController
    /**
     * Defaults to a fresh Vector2. setConfigurationState must be called before onHostReady for its
     * value to reach the controller.
     */
    private var configurationState = Vector2()

    override fun onDialogCancelled(value: Int) {
    }

    override fun onDialogResult(first: Int, second: Int) {
        configController.onDialogResult(first, second)
    }

    fun setConfigurationState(configurationState: Vector2) {
        this.configurationState = configurationState
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log("onActivityResult, requestCode=$requestCode")
        // Before the host is ready, the result is dropped and super is not called either.
        if (isAsyncAccessReady) {
            configController.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onBeforeDestroy() {
        if (Logger.isDebug) {
            Logger.log("WidgetConfigurationActivity.onDestroy()")
        }
        // The controller is missing when onHostReady returned early on an invalid id or never ran.
        if (::configController.isInitialized) {
            configController.dispose()
        }
    }

    override fun onHostReady(savedInstanceState: Bundle?) {
        if (Logger.isDebug) {
            Logger.log("WidgetConfigurationActivity.onCreate()")
        }
        val intent = intent
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.widget_configuration_layout)
        applyIntent(getIntent())
        configController = WidgetConfigController(this)
        // A missing extra counts as a new widget.
        val newWidget = getIntent().getBooleanExtra("extra_new_widget", true)
        configController.setNewWidget(newWidget)
        configController.setWidgetId(widgetId)
        configController.setConfigurationState(configurationState)
        configController.setActivityWidgetId(this.widgetId)
        configController.start()
    }

    private fun applyIntent(intent: Intent) {
        setIntent(intent)
        Logger.log("WidgetConfigurationActivity.onNewIntent()")
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        applyIntent(newIntent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.log("WidgetConfigurationActivity.onRequestPermissionsResult():rc=$requestCode, permissions=${permissions.joinToString(",")}, results=${grantResults.joinToString(",")}")
        if (isAsyncAccessReady) {
            configController.onRequestPermissionsResult(requestCode, permissions, grantResults)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            // The result is not forwarded; it is only recorded through CrashlyticsFacade.
            val e = RuntimeException("Receiving permission result but the Host is NOT initialized yet")
            CrashlyticsFacade.recordException(e)
        }
    }

    override fun onStop() {
        // The controller is stopped only when the host is ready.
        if (isAsyncAccessReady) {
            // A screen started without a widget id finished before its controller was made.
            if (::configController.isInitialized) {
                configController.onStop()
            }
        } else {
            val e = RuntimeException("Stopping the activity while the Host is NOT initialized yet")
            CrashlyticsFacade.recordException(e)
        }
        super.onStop()
    }

    companion object
}

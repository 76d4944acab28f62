/*
 * Hosts the widget configuration screen. onHostReady inflates the configuration layout into
 * config_section and sets up a WidgetConfigurationController with auto refresh, pin support where
 * the platform allows it, a refresh limit and a request code base. The controller's select
 * callback opens a WidgetSelectController. Permission results and widget id changes are forwarded
 * to the configuration controller. onBeforeDestroy releases both controllers, and onStop stops the
 * shared widget helper.
 */
package yo.host.ui.options

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.host.HostActivity
import app.host3.Host
import widgetoptions.WidgetOptions
import widgets.WidgetListener
import util.ListUtils
import i18n.Localizer
import widgetselect.WidgetSelectController
import yo.app.R
import yo.widget.WidgetConfigurationController
import yo.widget.WidgetController

class WidgetSettingsActivity : HostActivity(Host.defaultConfig), WidgetListener {
	private lateinit var widgetSelectController: WidgetSelectController
	/**
	 * Null before onHostReady and after destroy, which is why each use goes through a safe call.
	 */
	private var widgetController: WidgetConfigurationController? = null

	override fun onHostReady(savedInstanceState: Bundle?) {
		title = Localizer.get("Widgets")
		setContentView(R.layout.widget_settings_layout)
		val configContainer = findViewById<ViewGroup>(R.id.config_section)
		val inflater = LayoutInflater.from(this)
		inflater.inflate(R.layout.widget_configuration_layout, configContainer, true)
		val controller = WidgetConfigurationController(this)
		controller.autoRefresh = true
		val appWidgetManager = AppWidgetManager.getInstance(this)
		// Widget pinning needs API 26 or later and a launcher that supports it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
			controller.pinSupported = true
		}
		controller.refreshLimit = 6
		controller.requestCodeBase = -100
		// The lambda reads widgetSelectController when it runs, so creating that controller later
		// in this method is fine.
		controller.setSelectCallback {widgetSelectController.open()}
		val options = WidgetOptions()
		// hasWidgets is true when at least one widget controller's location state is not 3.
		options.hasWidgets = ListUtils.find(Host.shared.widgetHelper.getControllers(), WidgetControllerCheck()) != null
		controller.setOptions(options)
		controller.onDownloadDelayReset()
		widgetController = controller
		widgetSelectController = WidgetSelectController(this)
	}

	override fun onBeforeDestroy() {
		widgetSelectController.release()
		widgetController?.onDispose()
		widgetController = null
		super.onBeforeDestroy()
	}

	override fun onWidgetSelected(id: Int) {
	}

	override fun onWidgetChanged(oldId: Int, newId: Int) {
		widgetController?.onWidgetChanged(oldId, newId);
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		widgetController?.onPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onStop() {
		widgetController?.isReady()
		Host.shared.widgetHelper.stop()
		super.onStop()
	}

	/**
	 * Throws if the item is null or is not a WidgetController.
	 */
	private class WidgetControllerCheck : ListUtils.Check() {
		override fun check(): Boolean {
			val controller = checkNotNull(item) as WidgetController
			return controller.locationRef.get().state != 3
		}
	}
}

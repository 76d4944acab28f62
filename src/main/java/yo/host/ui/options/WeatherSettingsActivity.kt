/*
 * Shows the weather settings screen and keeps its rows in step with WeatherSettingsViewModel.
 * onHostReady builds the toolbar, attaches listeners to the view model's item events and then
 * calls onViewCreated. Each event carries a SectionItem, ParameterState, LoadingState or
 * ActivityResultEvent, which the matching inner listener casts and renders. User actions go back
 * as view model calls: row clicks, switch toggles and dialog buttons. Sub-screens open when the
 * view model fires actionEvent, and their request codes return through onActivityResult to
 * viewModel.onActivityResult. onBeforeDestroy removes each listener added in onHostReady before
 * calling onViewDestroyed.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import app.host.HostActivity
import app.host3.Host
import app.ui.alerts.LocationLabelBuilder
import app.ui2.formatStationTitle
import app.weather.settings.SectionItem
import app.weather.settings.WeatherSettingsViewModel
import viewutil.TextViewUtil
import ui.ActivityResultEvent
import options.LoadingState
import options.ParameterState
import rs.lib.mp.event.ObjectEventListener
import core.Log
import i18n.Localizer
import yo.app.R
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

class WeatherSettingsActivity : HostActivity(Host.defaultConfig) {
	companion object {
	}

	private lateinit var viewModel: WeatherSettingsViewModel
	/**
	 * Set once the view exists; onActivityResult reads it to decide whether to handle a result now
	 * or defer it.
	 */
	private var isCreated = false
	/**
	 * One listener serves the current, forecast and location rows, because the item id picks the
	 * view to update.
	 */
	private val propertyListener = PropertyListener()
	private val switchListener = SwitchListener()
	private val launchListener = LaunchListener()
	private val reportListener = ReportListener()
	/**
	 * -1 means no deferred result. A later deferred result overwrites an earlier one, so only the
	 * last request code is kept.
	 */
	private var pendingRequestCode = -1

	override fun onHostReady(savedInstanceState: Bundle?) {
		isCreated = true
		setContentView(R.layout.weather_settings_activity)
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		toolbar.setNavigationOnClickListener { onBackPressed() }
		checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
		title = Localizer.get("Weather")

		viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel::class.java)
		viewModel.currentItem.add(propertyListener)
		viewModel.forecastItem.add(propertyListener)
		viewModel.actionEvent.add(launchListener)
		viewModel.fixItem.add(reportListener)
		viewModel.waterItem.add(switchListener)
		viewModel.uvItem.add(switchListener)
		viewModel.rainItem.add(switchListener)
		viewModel.locationItem.add(propertyListener)
		viewModel.messageListener = { showRetryDialog(it.message) }
		viewModel.useProviderListener = { showConfirmDialog(it.message) }
		// Listeners are attached before this call so that item events the view model emits from it
		// reach the views.
		viewModel.onViewCreated()

		// A result that arrived before the view was created is handled now
		if (pendingRequestCode != -1) {
			handleResultCode(pendingRequestCode)
		}
	}

	override fun onBeforeDestroy() {
		viewModel.currentItem.remove(propertyListener)
		viewModel.forecastItem.remove(propertyListener)
		viewModel.locationItem.remove(propertyListener)
		viewModel.waterItem.remove(switchListener)
		viewModel.uvItem.remove(switchListener)
		viewModel.rainItem.remove(switchListener)
		viewModel.actionEvent.remove(launchListener)
		viewModel.fixItem.remove(reportListener)
		viewModel.onViewDestroyed()
		super.onBeforeDestroy()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// When async access is not ready, the result is dropped without being stored.
		if (!isAsyncAccessReady) return
		if (!isCreated) {
			pendingRequestCode = requestCode
			return
		}

		handleResultCode(requestCode)
	}

	private fun handleResultCode(requestCode: Int) {
		viewModel.onActivityResult(requestCode)
	}

	/**
	 * Maps item ids to layout views. Ids 0, 1 and 5 are property rows and 2 to 4 are switches; for
	 * example, id 3 gives show_uv_index. Any other id throws.
	 */
	private fun propertyIdToViewId(id: Int): Int {
		return when(id) {
			0 -> R.id.current_provider_property
			1 -> R.id.forecast_provider_property
			2 -> R.id.show_water_temperature
			3 -> R.id.show_uv_index
			4 -> R.id.show_rain_chance
			5 -> R.id.location_provider_property
			else -> throw IllegalArgumentException("Unknown id $id")
		}
	}

	/**
	 * For id 0, the station title is shown when the location info has a station, and the item's
	 * own summary otherwise. Id 5 lists the location sources, and other ids use the item summary.
	 */
	private fun getPropertySummary(item: SectionItem): CharSequence? {
		val info = viewModel.getLocationInfo()
		return when(item.id) {
			0 -> if (viewModel.getLocationInfo().stationInfo == null) item.summary else formatStationTitle(checkNotNull(viewModel.getLocationInfo().stationInfo))
			5 -> LocationLabelBuilder(info).describeSources()
			else -> item.summary
		}
	}

	private fun updateProperty(item: SectionItem) {
		Log.debug("WeatherSettingsActivity", "updateProperty: ${item.id}")
		val view = findViewById<PropertyView>(propertyIdToViewId(item.id))
		view.setTitle(item.title)
		view.setSummary(getPropertySummary(item))
		view.summary.maxLines = 3
		TextViewUtil.applyTint(view, item.tinted)
		// The click listener is set again on each update, so it sends the current item id.
		view.setOnClickListener { viewModel.onPropertyClick(item.id) }
	}

	private fun updateReportButton(item: LoadingState) {
		val button = findViewById<Button>(R.id.report_weather_button)
		button.text = item.title
		button.isEnabled = item.enabled
		TextViewUtil.applyTint(button, item.highlighted)
		// Finishes with result code 1 for the caller.
		button.setOnClickListener { finishWithResult() }
	}

	private fun updateSwitch(item: ParameterState) {
		val view = findViewById<YoSwitch>(propertyIdToViewId(item.id))
		// The listener is cleared so that the setChecked below does not call back into the view
		// model.
		view.setOnCheckedChangeListener(null)
		view.setText(item.title)
		view.isEnabled = item.isEnabled()
		view.setOnCheckedChangeListener(null)
		view.setChecked(item.shown)
		view.setOnCheckedChangeListener {button, isChecked ->
			if (!button.isPressed) return@setOnCheckedChangeListener
			viewModel.onSwitchToggled(isChecked, item)
		}
	}

	/**
	 * Yes calls askForecaProvider. Both No and cancelling call refreshParameterItems, so
	 * dismissing the dialog acts like No.
	 */
	private fun showRetryDialog(message: String?) {
		val builder = AlertDialog.Builder(this)
		builder.setMessage(message)
		builder.setPositiveButton(Localizer.get("Yes")) {_, _ ->
			viewModel.askForecaProvider()
		}
		builder.setNegativeButton(Localizer.get("No")) {_, _ ->
			viewModel.refreshParameterItems()
		}
		val dialog = builder.create()
		dialog.setOnCancelListener { viewModel.refreshParameterItems() }
		dialog.show()
	}

	/**
	 * Yes resets to defaults. No and cancelling both call onStateChanged.
	 */
	private fun showConfirmDialog(message: String?) {
		val builder = AlertDialog.Builder(this)
		builder.setMessage(message)
		builder.setPositiveButton(Localizer.get("Yes")) { _, _ ->
			viewModel.resetToDefaults()
		}
		builder.setNegativeButton(Localizer.get("No")) { _, _ ->
			viewModel.onStateChanged()
		}
		builder.setOnCancelListener { viewModel.onStateChanged() }
		builder.create().show()
	}

	private fun finishWithResult() {
		setResult(1)
		finish()
	}

	/**
	 * Request codes 1, 2 and 3 pick the sub-screen, and any other code throws. The same code is
	 * passed to startActivityForResult, so onActivityResult can hand it back to the view model.
	 */
	private fun openSettings(it: ActivityResultEvent) {
		val intent: Intent
		intent = when(it.requestCode) {
			1 -> Intent(this, CurrentWeatherSettingsActivity::class.java)
			2 -> Intent(this, ForecastWeatherSettingsActivity::class.java)
			3 -> Intent(this, LocationWeatherSettingsActivity::class.java)
			else -> throw IllegalStateException("Unexpected state")
		}
		startActivityForResult(intent, it.requestCode)
	}

	/**
	 * Casts the untyped event to SectionItem; an event of another type would throw
	 * ClassCastException.
	 */
	private inner class PropertyListener: ObjectEventListener<Any?> {
		fun onPropertyEvent(it: SectionItem) {
			updateProperty(it)
		}

		override fun onEvent(event: Any?) {
			onPropertyEvent(event as SectionItem)
		}
	}

	private inner class SwitchListener: ObjectEventListener<Any?> {
		fun onSwitchEvent(it: ParameterState) {
			updateSwitch(it)
		}

		override fun onEvent(event: Any?) {
			onSwitchEvent(event as ParameterState)
		}

	}

	private inner class LaunchListener: ObjectEventListener<Any?> {
		fun onLaunchEvent(it: ActivityResultEvent) {
			openSettings(it)
		}

		override fun onEvent(event: Any?) {
			onLaunchEvent(event as ActivityResultEvent)
		}

	}

	private inner class ReportListener: ObjectEventListener<Any?> {
		fun onReportEvent(it: LoadingState) {
			updateReportButton(it)
		}

		override fun onEvent(event: Any?) {
			onReportEvent(event as LoadingState)
		}

	}
}

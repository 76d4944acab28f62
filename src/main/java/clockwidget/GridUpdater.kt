/*
 * Combines the clock's views with a forecast row. build asks builder for the clock views; if a
 * forecast view was set, it then pushes this updater's date and location intent factories,
 * selection, refreshing and auto-refresh flags into it, and has it fill its day tiles into those
 * same views. setForecastView copies the view's theme and show-controls setting into builder, and
 * setSize passes the size to both. handleIntent turns a tapped tile into a selection and asks the
 * listener for a redraw.
 */
package clockwidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.host3.Host
import cj.ForecastView
import forecast.widget.NotificationIntentFactory
import forecast.widget.WidgetIntentFactory
import rs.lib.mp.time.Moment
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The small clock widget's views: the clock's views ([builder]) over a row of forecast day tiles
 * fitted to the widget's size; a tapped tile selects its day.
 */
class GridUpdater(private val model: MomentModel) : WidgetUpdater() {
    val builder = ItemUpdater(model)
    private var forecastView: ForecastView? = null
    private var dateIntentFactory: WidgetIntentFactory? = null
    private var locationIntentFactory: NotificationIntentFactory? = null
    private var selection = 0
    private var autoRefreshEnabled = true

    fun setSize(width: Int, height: Int, isPortrait: Boolean) {
        builder.setWidth(width)
        builder.setHeight(height)
        // Only a forecast view already set receives the size, so set the view first.
        forecastView?.setSize(width, height)
    }

    fun setForecastView(view: ForecastView) {
        forecastView = view
        view.getTheme()?.let { builder.setTheme(it) }
        view.getCustomInfo()?.let { builder.setShowControls(it.isShowControls()) }
    }

    fun setDateIntentFactory(factory: WidgetIntentFactory) {
        dateIntentFactory = factory
    }

    fun setLocationIntentFactory(factory: NotificationIntentFactory) {
        locationIntentFactory = factory
    }

    fun setSelection(index: Int) {
        selection = index
    }

    fun setAutoRefreshEnabled(enabled: Boolean) {
        autoRefreshEnabled = enabled
    }

    override fun build(): RemoteViews {
        builder.setRefreshing(refreshing)
        val views = builder.build()
        val view = forecastView ?: return views
        dateIntentFactory?.let { view.setMomentIntentFactory(it) }
        locationIntentFactory?.let { view.setLocationIntentFactory(it) }
        view.setSelectedDay(selection)
        view.setRefreshing(refreshing)
        view.setAutoRefreshEnabled(autoRefreshEnabled)
        // builder hides this row, so it is shown again here.
        views.setViewVisibility(R.id.forecast_days, View.VISIBLE)
        view.fillDays(views)
        return views
    }

    override fun handleIntent(intent: Intent): Boolean {
        val index = intent.getIntExtra("extra_item_id", -1)
        // Intents without a tile index are left to other handlers.
        if (index < 0) return false
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        val moment = Moment()
        moment.assign(model.moment)
        moment.localDay = TimeUtils.parseDate(intent.getStringExtra("date"))
        // Without a location id, nothing is selected and no redraw is requested.
        Host.shared.widgetSelectionController.select(widgetId, index, model.location.id ?: return false, moment)
        listener?.requestUpdate()
        return true
    }
}

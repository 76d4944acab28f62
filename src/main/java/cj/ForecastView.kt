package cj

import android.content.Intent
import android.widget.RemoteViews
import app.host3.Host
import app.host3.MomentChangeEvent
import app.widget2.WidgetRemoteViews
import core.Platform
import forecast.widget.NotificationIntentFactory
import forecast.widget.WidgetIntentFactory
import forecast.widget.WidgetUpdater
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetInfo
import yo.widget.WidgetRepository

/**
 * A widget's forecast at one size: the location's name, temperature and icon over a row of day
 * tiles (day name and the temperature at midday, or at the day's first forecast hour); a tapped
 * tile selects its day.
 */
class ForecastView(private val momentModel: MomentModel) {
    /** Asks the widget to rebuild its views. */
    val onUpdateRequest = MotionSignal<Any?>()
    private var theme: WidgetRepository? = null
    private var width = 0
    private var height = 0
    private var momentIntentFactory: WidgetIntentFactory? = null
    private var locationIntentFactory: NotificationIntentFactory? = null
    private var updater: WidgetUpdater? = null
    private var selectedDay = 0
    private var refreshing = false
    private var autoRefreshEnabled = true
    private var customInfo: WidgetInfo? = null

    fun setTheme(theme: WidgetRepository) {
        this.theme = theme
    }

    fun getTheme(): WidgetRepository? = theme

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setMomentIntentFactory(factory: WidgetIntentFactory) {
        momentIntentFactory = factory
    }

    fun setLocationIntentFactory(factory: NotificationIntentFactory) {
        locationIntentFactory = factory
    }

    fun setUpdater(updater: WidgetUpdater) {
        this.updater = updater
    }

    fun setSelectedDay(day: Int) {
        selectedDay = day
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    fun setAutoRefreshEnabled(enabled: Boolean) {
        autoRefreshEnabled = enabled
    }

    /** The widget's own copy of its info. */
    fun setCustomInfo(info: WidgetInfo) {
        customInfo = info
    }

    fun getCustomInfo(): WidgetInfo? = customInfo

    /** Null while the location has no info yet. */
    fun createRemoteViews(): RemoteViews? {
        val location = momentModel.location
        val info = LocationInfoCache.getOrNull(location.resolvedId) ?: return null
        val context = Host.shared.context
        val views = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        views.setTextViewText(R.id.location_name, info.formatTitle())
        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(momentModel.weather, false))
        theme?.let { WidgetRemoteViews.applyWeatherIcon(views, R.id.weather_icon, it.getIconSetName(), momentModel) }
        locationIntentFactory?.let { views.setOnClickPendingIntent(R.id.location_name, it.createIntent(-1, true, info, 0L)) }
        fillDays(views)
        updater?.onRemoteViewsCreated(views)
        return views
    }

    /** Adds the day tiles to the views' R.id.forecast_days row. */
    fun fillDays(views: RemoteViews) {
        val context = Host.shared.context
        val location = momentModel.location
        val info = LocationInfoCache.getOrNull(location.resolvedId) ?: return
        val forecast = location.weather.forecast
        val today = forecast.createTodayDate()
        val format = SimpleDateFormat("EEE", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("GMT")
        views.removeAllViews(R.id.forecast_days)
        val days = if (width > 0) (width / context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)).coerceIn(1, DAYS) else DAYS
        for (day in 0 until days) {
            val dayStart = today + day * DAY_MS
            val noon = dayStart + DAY_MS / 2
            // The day is the place's own; the forecast's intervals are in GMT.
            val dayStartGmt = TimeUtils.localToGmt(dayStart, info.timeZone)
            val inDay = forecast.forecastIntervals.filter { it.end > dayStartGmt && it.start < dayStartGmt + DAY_MS }
            if (inDay.isEmpty()) break
            val interval = inDay.lastOrNull { it.start <= dayStartGmt + DAY_MS / 2 } ?: inDay.first()
            val cell = RemoteViews(context.packageName, R.layout.forecast_day_item)
            cell.setTextViewText(R.id.day_name, format.format(noon))
            cell.setTextViewText(R.id.day_temperature, WeatherUtil.formatTemperature(interval.weather, false))
            cell.setInt(R.id.day_cell, "setBackgroundColor", if (day == selectedDay) SELECTED_COLOR else 0)
            momentIntentFactory?.let { cell.setOnClickPendingIntent(R.id.day_cell, it.createIntent(day, false, info, noon)) }
            views.addView(R.id.forecast_days, cell)
        }
    }

    /**
     * A tapped day tile's intent selects its day at the moment on the tile's date (another day than
     * today is not live, so the widgets' clock drops the pick a minute on and this widget hears it).
     */
    fun handleIntent(intent: Intent?) {
        val day = intent?.getIntExtra("extra_item_id", -1) ?: -1
        if (day < 0 || !autoRefreshEnabled) return
        val widgetId = intent!!.getIntExtra("appWidgetId", -1)
        val moment = Moment()
        moment.assign(momentModel.moment)
        moment.localDay = TimeUtils.parseDate(intent.getStringExtra("date"))
        Host.shared.widgetSelectionController.select(widgetId, day, momentModel.location.id ?: return, moment)
    }

    /**
     * Another day was picked for this location. The widget rebuilds its views after the event
     * has reached each of them (a rebuild disposes them).
     */
    fun onDayChanged(event: MomentChangeEvent) {
        Platform.getMainThread().postLater { onUpdateRequest.dispatch(event) }
    }

    fun dispose() {
        onUpdateRequest.removeAll()
        updater = null
    }

    companion object {
        private const val DAYS = 5
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val SELECTED_COLOR = 0x33ffffff
    }
}

/*
 * Builds the clock layout from scratch on each build: the theme and weather icon only when a theme
 * is set, the date in a pattern the locale chooses, the cached location title, the temperature,
 * and click intents from the two providers. GridUpdater builds on it as the clock part, so it
 * leaves the forecast row hidden. The WidgetModel constructor takes the show-controls setting from
 * the widget's info.
 */
package clockwidget

import android.view.View
import android.widget.RemoteViews
import app.host3.Host
import app.widget2.WidgetRemoteViews
import app.widget2.WidgetViewsHelper
import android.text.format.DateFormat
import java.util.Locale
import widgetoptions.PendingIntentProvider
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import app.widget3.WidgetModel
import yo.widget.WidgetRepository

/**
 * The clock widget's views: the time, today's date, and the location's name, temperature and
 * weather icon.
 */
class ItemUpdater(private val model: MomentModel) : WidgetUpdater() {
    private var theme: WidgetRepository? = null
    private var width = 0
    private var height = 0
    private var configureIntentProvider: PendingIntentProvider? = null
    private var openIntentProvider: PendingIntentProvider? = null

    /**
     * True unless the WidgetModel constructor or setShowControls says otherwise.
     */
    private var showControls = true

    constructor(ref: WidgetModel) : this(ref.getModel()) {
        showControls = ref.getInfo().isShowControls()
    }

    fun setTheme(theme: WidgetRepository) {
        this.theme = theme
    }

    fun setShowControls(showControls: Boolean) {
        this.showControls = showControls
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setConfigureIntentProvider(provider: PendingIntentProvider) {
        configureIntentProvider = provider
    }

    fun setOpenIntentProvider(provider: PendingIntentProvider) {
        openIntentProvider = provider
    }

    override fun build(): RemoteViews {
        val context = Host.shared.context
        val views = RemoteViews(context.packageName, R.layout.clock_widget_layout)
        theme?.let {
            // refreshing comes from WidgetUpdater and is set by setRefreshing before build.
            WidgetViewsHelper.applyTheme(views, it, refreshing)
            WidgetRemoteViews.applyWeatherIcon(views, R.id.weather_icon, it.getIconSetName(), model)
        }
        WidgetViewsHelper.applyControls(views, showControls)
        // The skeleton gives weekday, month, day and year in the locale's own order; setting both
        // the 12-hour and 24-hour formats keeps the date the same in either clock mode.
        val datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMdyyyy")
        views.setCharSequence(R.id.date, "setFormat12Hour", datePattern)
        views.setCharSequence(R.id.date, "setFormat24Hour", datePattern)
        val info = LocationInfoCache.getOrNull(model.location.resolvedId)
        // Empty while the location's info isn't cached yet.
        views.setTextViewText(R.id.location_name, info?.formatTitle() ?: "")
        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(model.weather, false))
        views.setViewVisibility(R.id.forecast_days, View.GONE)
        // Null when no provider is set.
        views.setOnClickPendingIntent(R.id.location_name, openIntentProvider?.build())
        views.setOnClickPendingIntent(R.id.btn_configuration, configureIntentProvider?.build())
        return views
    }
}

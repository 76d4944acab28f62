package app.ui.alerts

import yo.app.R

/**
 * The layouts of the weather settings and alert screens.
 */
object LayoutIds {
    val alertItem = R.layout.alert_item
    val currentWeatherSettings = R.layout.current_weather_settings
    val forecastSettings = R.layout.forecast_settings
    val weatherAlert = R.layout.weather_alert
    val weatherAlertList = R.layout.weather_alert_list
    val weather_type_item = R.layout.weather_type_item
    val weather_type_view = R.layout.weather_type_view
}

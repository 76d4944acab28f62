package app.weather.settings

import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Weather shown on a provider or station row: temperature text and native icon offset.
 */
class ItemClickHandler {
    @JvmField
    var temperature: String? = null
    @JvmField
    var icon = WeatherIcon.UNSUPPORTED
}

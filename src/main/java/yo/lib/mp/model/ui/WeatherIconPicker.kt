/*
 * Maps a MomentWeather to a WeatherIcon constant; isNight matters only for clear and partly cloudy
 * skies, and dispose holds nothing to release.
 */
package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Picks the icon of a moment's weather: thunderstorm, then precipitation, then clouds.
 */
class WeatherIconPicker {

    fun pickNativeIconOffset(weather: MomentWeather, isNight: Boolean): Int {
        val sky = weather.sky
        if (sky.thunderstorm.have()) return WeatherIcon.THUNDERSTORM
        val precipitation = sky.precipitation
        if (precipitation.have) {
            // Any mode other than snow or snowAndRain gives RAIN, so snow falling at night still
            // gives SNOW.
            return when (precipitation.mode) {
                "snow" -> WeatherIcon.SNOW
                "snowAndRain" -> WeatherIcon.SNOW_AND_RAIN
                else -> WeatherIcon.RAIN
            }
        }
        // fair counts as clear and mostlyCloudy as partly cloudy; a null or unknown cloud value
        // gives UNSUPPORTED.
        return when (sky.clouds.value) {
            "clear", "fair" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR_DAY
            "partlyCloudy", "mostlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY_DAY
            "overcast" -> WeatherIcon.OVERCAST
            else -> WeatherIcon.UNSUPPORTED
        }
    }

    fun dispose() {
    }
}

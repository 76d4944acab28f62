package icons

import yo.app.R

/**
 * The icons of the weather types that the user can pick.
 */
object WeatherIcons {
    val OVERCAST = R.drawable.weather_overcast
    val PARTLY_CLOUDY_DAY = R.drawable.weather_partly_cloudy_day
    val PARTLY_CLOUDY_NIGHT = R.drawable.weather_partly_cloudy_night
    val CLEAR_DAY = R.drawable.weather_clear_day
    val CLEAR_NIGHT = R.drawable.weather_clear_night
    val SNOW = R.drawable.weather_snow
    val SNOW_AND_RAIN = R.drawable.weather_snow_and_rain
    val RAIN = R.drawable.weather_rain
    val THUNDERSTORM = R.drawable.weather_thunderstorm
}

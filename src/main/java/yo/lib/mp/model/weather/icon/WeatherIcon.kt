package yo.lib.mp.model.weather.icon

/**
 * Index of a weather icon in the native icon set, whose icons follow each other in this order;
 * [UNSUPPORTED] when the weather has no icon.
 */
object WeatherIcon {
    const val UNSUPPORTED = -1
    const val CLEAR_DAY = 0
    const val CLEAR_NIGHT = 1
    const val OVERCAST = 2
    const val PARTLY_CLOUDY_DAY = 3
    const val PARTLY_CLOUDY_NIGHT = 4
    const val RAIN = 5
    const val SNOW = 6
    const val SNOW_AND_RAIN = 7
    const val THUNDERSTORM = 8

    @JvmStatic
    fun isPrecipitation(index: Int): Boolean = index in RAIN..THUNDERSTORM
}

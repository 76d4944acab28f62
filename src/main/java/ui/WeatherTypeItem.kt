/*
 * Holds one weather type for a picker list: its id, its selection state and its icon ids, with the
 * description looked up from UserWeather on each read.
 */
package ui

import icons.WeatherIcons
import yo.lib.mp.model.weather.UserWeather

class WeatherTypeItem(val id: String) {
    /**
     * Stays -1 until updateIconResId is called.
     */
    var iconResId: Int = -1
        private set
    var highlightedIconResId: Int = -1

    val description: String
        get() = UserWeather.getDescriptionForId(id) ?: throw IllegalStateException("Required value was null.")

    var selected: Boolean = false

    fun updateIconResId(day: Boolean) {
        iconResId = iconResIdFor(id, day)
    }

    companion object {
        /**
         * Only partlyCloudy and clear differ by day; for example, "clear" with day false gives
         * CLEAR_NIGHT. Any unlisted id throws.
         */
        private fun iconResIdFor(type: String, day: Boolean): Int {
            val result = when (type) {
                "overcast" -> WeatherIcons.OVERCAST
                "partlyCloudy" -> if (day) WeatherIcons.PARTLY_CLOUDY_DAY else WeatherIcons.PARTLY_CLOUDY_NIGHT
                "clear" -> if (day) WeatherIcons.CLEAR_DAY else WeatherIcons.CLEAR_NIGHT
                "snow" -> WeatherIcons.SNOW
                "snowAndRain" -> WeatherIcons.SNOW_AND_RAIN
                "rain" -> WeatherIcons.RAIN
                "thunderstorm" -> WeatherIcons.THUNDERSTORM
                else -> throw IllegalStateException("Unknown type ${type}")
            }
            return result
        }
    }
}

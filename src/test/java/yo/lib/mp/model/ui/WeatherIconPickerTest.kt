package yo.lib.mp.model.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.UserWeatherKt
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The weather icon of sleet: the precipitation mode the app writes for it is "snowAndRain".
 */
@RunWith(RobolectricTestRunner::class)
class WeatherIconPickerTest {
    @Test
    fun sleetGetsTheSnowAndRainIcon() {
        val user = UserWeather()
        user.selectWeatherId(UserWeatherKt.ID_WEATHER_SNOW_AND_RAIN)
        assertEquals(WeatherIcon.SNOW_AND_RAIN, WeatherIconPicker().pickNativeIconOffset(user.weather, false))
    }
}

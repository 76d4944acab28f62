package yo.lib.mp.model.weather

import i18n.DateFormatter
import i18n.Localizer
import time.TimeUtils
import units.TemperatureFormatter
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Weather values as text in the chosen units and the app's language; "?" where the value is
 * unknown.
 */
object WeatherUtil {
    private val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, withUnits: Boolean, withSign: Boolean = false): String {
        return formatTemperature(weather, weather.temperature, withUnits, withSign)
    }

    /**
     * [withSign] puts "+" before temperatures above zero.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: YoNumber, withUnits: Boolean, withSign: Boolean): String {
        if (temperature.isNan) return "?"
        val text = TemperatureFormatter.formatValue("temperature", temperature.value, withUnits)
        return if (withSign && temperature.value.roundToInt() > 0) "+$text" else text
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        return Localizer.get("Feels like") + " " + formatTemperature(weather, weather.feelsLikeTemperature, false, false)
    }

    /**
     * The dew point from temperature and humidity by the Magnus formula.
     */
    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val t = weather.temperature.value
        val rh = weather.humidity.value
        if (t.isNaN() || rh.isNaN() || rh <= 0f) return "?"
        val a = 17.62
        val b = 243.12
        val gamma = ln(rh / 100.0) + a * t / (b + t)
        val dewPoint = (b * gamma / (a - gamma)).toFloat()
        return Localizer.get("Dew point") + " " + TemperatureFormatter.formatValue("temperature", dewPoint, false)
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        if (weather.humidity.isNan) return "?"
        return Localizer.get("Humidity") + " " + weather.humidity.value.roundToInt().toString() + "%"
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        if (weather.pressure.isNan) return "?"
        return TemperatureFormatter.formatValue("pressure", weather.pressure.value, true)
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        if (weather.visibility.isNan) return "?"
        return Localizer.get("Visibility") + " " + TemperatureFormatter.formatValue("visibility", weather.visibility.value, true)
    }

    /**
     * The pressure trend, hPa an hour; NaN when unknown.
     */
    @JvmStatic
    fun selectTrend(weather: MomentWeather): Float = weather.pressureTrend.value

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val text = weather.sky.description.value ?: return ""
        return SkyDescriptionLocale.get(text)
    }

    /**
     * The compass point nearest to [degrees] (0 is north, clockwise) in the app's language:
     * "NE" when [isShort], else "North-East"; [isFrom] puts "from" before it.
     */
    @JvmStatic
    fun formatWindDirection(degrees: Float, isShort: Boolean, isFrom: Boolean): String {
        if (degrees.isNaN()) return "?"
        val index = (((degrees % 360f + 360f) % 360f) / 45f).roundToInt() % 8
        val point = DIRECTIONS[index]
        val name = if (isShort) Localizer.get(point) else Localizer.get(fullDirectionName(point))
        return if (isFrom) Localizer.get("from") + " " + name else name
    }

    private fun fullDirectionName(point: String): String {
        return point.map {
            when (it) {
                'N' -> "North"
                'S' -> "South"
                'E' -> "East"
                else -> "West"
            }
        }.joinToString("-")
    }

    /**
     * Seconds since the weather was observed; -1 when its time is not known.
     */
    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val time = weather.updateTime.value
        if (time == 0L) return -1L
        return (TimeUtils.gmtNow() - time) / 1000
    }

    /**
     * How long ago [time] (GMT) was: "now", "5 min ago", "3 h ago", or the device's date.
     */
    @JvmStatic
    fun formatUpdateTimeWhen(time: Long): String {
        if (time == 0L) return "?"
        val minutes = (TimeUtils.gmtNow() - time) / 60000
        return when {
            minutes < 1 -> Localizer.get("now")
            minutes < 60 -> minutes.toString() + " " + Localizer.get("min ago")
            minutes < 24 * 60 -> (minutes / 60).toString() + " " + Localizer.get("h ago")
            else -> TimeUtils.formatDate(TimeUtils.toLocalTime(time, TimeUtils.deviceTimeZone()))
        }
    }

    /**
     * When the weather was updated: how long ago for a live moment, else the device's time.
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, live: Boolean): String {
        val time = weather.updateTime.value
        return Localizer.get("Updated") + " " + if (live || time == 0L) formatUpdateTimeWhen(time) else DateFormatter.formatTime(Localizer.getLocale(), TimeUtils.toLocalTime(time, TimeUtils.deviceTimeZone()), false, true, false)
    }

    /**
     * The forecast provider's name as the copyright bar shows it; "default" names the provider
     * chosen for forecasts.
     */
    fun formatForecastProvider(providerId: String): String {
        val id = if (providerId == "default") WeatherManager.resolveProviderId("forecast") else providerId
        return WeatherManager.getProviderName(id) ?: id ?: ""
    }
}

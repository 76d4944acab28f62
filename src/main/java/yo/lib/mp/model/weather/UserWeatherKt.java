/*
 * Holds the weather id strings, English display names for each id, and a default expiration age,
 * for code in this package.
 */
package yo.lib.mp.model.weather;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class UserWeatherKt {
    /**
     * Read as milliseconds, 900000 / 60000 = 15 minutes.
     */
    private static final long EXPIRATION_AGE_DEFAULT = 900000;
    public static final String ID_WEATHER_CLEAR = "clear";
    public static final String ID_WEATHER_OVERCAST = "overcast";
    public static final String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";
    public static final String ID_WEATHER_RAIN = "rain";
    public static final String ID_WEATHER_SNOW = "snow";
    public static final String ID_WEATHER_SNOW_AND_RAIN = "snowAndRain";
    public static final String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    /**
     * Kotlin's mapOf keeps insertion order. All seven ids have an entry, and "snowAndRain" maps to
     * "Sleet", not to a name built from its parts.
     */
    static final Map<String, String> idToDescription = MapsKt.mapOf(TuplesKt.to(ID_WEATHER_RAIN, "Rain"), TuplesKt.to(ID_WEATHER_SNOW, "Snow"), TuplesKt.to(ID_WEATHER_SNOW_AND_RAIN, "Sleet"), TuplesKt.to(ID_WEATHER_OVERCAST, "Overcast"), TuplesKt.to(ID_WEATHER_PARTLY_CLOUDY, "Partly Cloudy"), TuplesKt.to(ID_WEATHER_CLEAR, "Clear"), TuplesKt.to(ID_WEATHER_THUNDERSTORM, "Thunderstorm"));
    private static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    private static final String KEY_GMT_OBSERVED = "gmtObserved";
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_WEATHER_ID = "weatherId";
}

package l7

/**
 * The units each aspect can be shown in, as unit id to unit symbol; the ids are the ones
 * [units.TemperatureFormatter] converts to.
 */
object AspectRegistry {
    private val values = mapOf(
        "temperature" to linkedMapOf("c" to "°C", "f" to "°F"),
        "wind_speed" to linkedMapOf("m/s" to "m/s", "km/h" to "km/h", "mph" to "mph", "kn" to "kn"),
        "pressure" to linkedMapOf("mb" to "mb", "mmHg" to "mmHg", "inHg" to "inHg"),
        "precipitation" to linkedMapOf("mm" to "mm", "in" to "in"),
        "distance" to linkedMapOf("km" to "km", "mile" to "mi"),
        "visibility" to linkedMapOf("km" to "km", "mile" to "mi"),
    )

    @JvmStatic
    fun valuesFor(aspect: String): Map<String, String> = checkNotNull(values[aspect]) { "Unknown aspect $aspect" }
}

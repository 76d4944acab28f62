package yo.lib.mp.model.location.weather

/**
 * Which weather of a location changed since its last apply.
 */
class LocationWeatherDelta {
    var all = false

    var current = false

    var forecast = false

    override fun toString(): String = "all=$all, current=$current, forecast=$forecast"
}

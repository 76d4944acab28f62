package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

/**
 * What changed in a Location since its last apply.
 */
class LocationDelta {
    var all = false

    /**
     * Another location was selected.
     */
    var switched = false

    var home = false

    var info = false

    var weather: LocationWeatherDelta? = null

    override fun toString(): String = "all=$all, switched=$switched, home=$home, info=$info, weather=$weather"
}

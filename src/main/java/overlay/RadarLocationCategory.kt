/*
 * Sorts a location into radar coverage: US locations first, then countries LocationConstants lists
 * for European radar, else WORLD.
 */
package overlay

import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo

object RadarLocationCategory {
    fun resolve(info: LocationInfo): LocationCategory = when {
        info.isUsa -> LocationCategory.UNITED_STATES
        LocationConstants.isForecaRadarCountry(info.countryId) -> LocationCategory.EUROPE
        else -> LocationCategory.WORLD
    }
}

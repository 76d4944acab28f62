/*
 * Rewrites landscape ids in stored location data. Each cached location, and then the geolocation,
 * whose id passes condition gets the id returned by replace; the change is logged and applied.
 * Entries without an id are skipped. The cache and the location manager are applied once, after
 * all changes.
 */
package dratalia

import core.Log
import startup.AppInit
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        AppInit.ensureInitialized()
        val locationMap = LocationInfoCache.map
        // condition is asked about each id, and replace runs only for ids it accepts.
        for ((_, value) in locationMap) {
            val previousId = value.landscapeId ?: continue
            if (!condition(previousId)) continue

            val newId = replace(previousId)
            Log.info("LandscapeIdReplacer", "replace: location landscapeId $previousId with $newId")
            value.landscapeId = newId
            value.apply()
        }

        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val previousId = geoLocationInfo.landscapeId
        if (previousId != null && condition(previousId)) {
            val newId = replace(previousId)
            Log.info("LandscapeIdReplacer", "replace: geolocation landscapeId $previousId with $newId")
            geoLocationInfo.landscapeId = newId
            geoLocationInfo.apply()
        }

        LocationInfoCache.apply()
        locationManager.apply()
    }
}

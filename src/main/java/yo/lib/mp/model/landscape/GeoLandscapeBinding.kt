package yo.lib.mp.model.landscape

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

/**
 * Where a landscape picked at the geo location stays: [GEO] keeps it on the geo location, so it
 * goes wherever the device goes (the city keeps "#global"); [LOCATION] stores it on the city the
 * device is in.
 */
object GeoLandscapeBinding {
    const val GEO = "geo"
    const val LOCATION = "location"

    /**
     * The binding in force for [locationId] ("#home" or a resolved id); null when the location is
     * not known yet.
     */
    fun read(locationId: String): String? {
        val cityId = YoModel.locationManager.resolveCityIdOrNull(locationId) ?: return null
        val cityInfo = LocationInfoCache.getOrNull(cityId) ?: return null
        return if (cityInfo.findLandscapeId() == "#global") GEO else LOCATION
    }

    /**
     * Stores [landscapeId] for [locationId] as [binding] says; a null binding keeps the one in
     * force.
     */
    fun write(locationId: String, landscapeId: String, binding: String?) {
        val locationManager = YoModel.locationManager
        val cityInfo = LocationInfoCache.get(locationManager.resolveCityId(locationId))
        if ((binding ?: read(locationId)) == GEO) {
            cityInfo.landscapeId = "#global"
            locationManager.getGeoLocationInfo().landscapeId = landscapeId
        } else {
            cityInfo.landscapeId = landscapeId
        }
        cityInfo.apply()
        locationManager.invalidate()
        locationManager.apply()
    }
}

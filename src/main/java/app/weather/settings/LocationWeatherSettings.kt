/*
 * Holds the weather settings being edited for one location: the chosen location id, the
 * LocationInfo it resolves to, and the LocationInfo of its city. Provider and station choices are
 * written only to the city LocationInfo. setLocationId or selectCurrentLocation must run first,
 * because until then the city info is null and each setter does nothing to the city. Changes take
 * effect only through LocationInfo.apply() and, where called, the location manager's invalidate()
 * and apply().
 */
package app.weather.settings

import app.geo.GeoModel
import earth.EarthPosition
import core.Log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class LocationWeatherSettings {
    /**
     * The GeoModel is built on first use, and only isWithinDistance uses it.
     */
    private val lazyModel = lazy { createModel() }

    private var locationId: String? = null
    private var locationInfo: LocationInfo? = null
    private var cityLocationInfo: LocationInfo? = null

    /**
     * Read from YoModel on every access rather than cached.
     */
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val model: GeoModel
        get() = lazyModel.value

    private fun createModel(): GeoModel {
        return GeoModel()
    }

    /**
     * The city info is applied before the manager is invalidated and reapplied.
     */
    fun applyLocation() {
        cityLocationInfo?.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * LocationInfo of the location city or null if not set.
     */
    fun getCityLocationInfo(): LocationInfo? = cityLocationInfo

    fun getForecastProviderName(): String {
        // An override on the city comes first; otherwise WeatherManager resolves the forecast
        // provider id. A missing name gives "".
        val providerId = getProviderId("forecast") ?: WeatherManager.resolveProviderId("forecast")
        return WeatherManager.getProviderName("forecast", providerId) ?: ""
    }

    /**
     * LocationInfo of the real location calculated from the location id.
     */
    fun getLocationInfo(): LocationInfo? = locationInfo

    fun getProviderId(requestId: String): String? {
        val cityLi = cityLocationInfo
        // Null both when no city is set and when the city has no override for this request.
        return cityLi?.getProviderId(requestId)
    }


    fun getEarthPosition(): EarthPosition {
        val locationInfo = this.cityLocationInfo
        val latitude: Double
        var longitude: Double
        // The device position is used only when geolocation is enabled and the location id is
        // "#home". Otherwise the city position is used, and with no city the result is (0.0, 0.0).
        if (this.locationManager.isGeoLocationEnabled() && "#home" == this.locationId) {
            val geoLocation = this.locationManager.geoLocationInfo
            latitude = geoLocation.latitude
            longitude = geoLocation.longitude
        } else if (locationInfo != null) {
            latitude = locationInfo.earthPosition.latitude
            longitude = locationInfo.earthPosition.longitude
        } else {
            latitude = 0.0
            longitude = 0.0
        }

        return EarthPosition(latitude, longitude)
    }


    fun selectCurrentLocation() {
        setLocationId(this.locationManager.selectedId)
    }

    fun setLocationId(locationId: String) {
        this.locationId = locationId
        val cityId = this.locationManager.resolveCityIdOrNull(locationId)
        // When the location has no city id, the previous cityLocationInfo is kept rather than
        // cleared.
        if (cityId != null) {
            this.cityLocationInfo = LocationInfoCache.get(cityId)
        }
        // Throws IllegalStateException if the manager cannot resolve the id.
        this.locationInfo = LocationInfoCache.get(checkNotNull(this.locationManager.resolveId(locationId)))
    }

    fun isWithinDistance(distanceMeters: Long, li: LocationInfo): Boolean {
        // Changes the distance stored on the shared model before measuring, so each call
        // overwrites the previous setting.
        this.model.setDistance(distanceMeters)
        val distance = this.model.measure(li.earthPosition)
        // A negative measured value counts as within the distance.
        return distance.value < 0.0
    }

    fun onCurrentProviderSelected(inputProviderId: String, resetStation: Boolean, applyNow: Boolean) {
        // "default" and "" both become null, which clears the override. For example, "default" →
        // setProviderId("current", null).
        val providerId = if ("default" == inputProviderId || "" == inputProviderId) null else inputProviderId
        Log.info(TAG, "onCurrentProviderSelected: $providerId, apply=$applyNow")
        val li = this.cityLocationInfo
        if (li != null) {
            li.setProviderId("current", providerId)
            if (resetStation) {
                li.stationInfo = null
            }
            if (applyNow) {
                li.apply()
            }
        }
        // The manager is invalidated and reapplied even when no city info is set.
        if (applyNow) {
            this.locationManager.invalidate()
            this.locationManager.apply()
        }
    }

    fun onForecastProviderSelected(inputProviderId: String, applyNow: Boolean) {
        // Logs the raw input, before "default" or "" is mapped to null.
        Log.info(TAG, "onForecastProviderSelected: $inputProviderId, apply=$applyNow")
        val providerId = if ("default" == inputProviderId || "" == inputProviderId) null else inputProviderId
        val li = cityLocationInfo
        if (li != null) {
            li.setProviderId("forecast", providerId)
            if (applyNow) {
                li.apply()
            }
        }
        if (applyNow) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun onStationSelected(providerId: String?, st: StationInfo?, applyNow: Boolean) {
        Log.info(TAG, "onStationSelected: providerId=$providerId, st=$st, apply=$applyNow")
        val li = cityLocationInfo
        if (li != null) {
            // The provider id is stored as given, without the "default" mapping, and the location
            // manager is not invalidated here.
            li.setProviderId("current", providerId)
            li.stationInfo = st
            if (applyNow) {
                li.apply()
            }
        }
    }

    fun resetProvider(request: String) {
        val li = getCityLocationInfo()
        if (li != null) {
            li.setProviderId(request, null)
            // Only the "current" request also drops the selected station.
            if ("current" == request) {
                li.stationInfo = null
            }
            // Applies immediately, with no applyNow flag and no manager invalidation.
            li.apply()
        }
    }

    companion object {
        private const val TAG = "WeatherSettingsUtil"
    }
}

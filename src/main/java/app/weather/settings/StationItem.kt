/*
 * Holds the state of one weather-station row: the station, its provider, selection and load flags,
 * distance, coordinates and display texts. Callers fill all of this through setters. Two values
 * are derived from it: the paid personal-station flag and a localized distance label.
 */
package app.weather.settings

import i18n.Localizer

import units.TemperatureFormatter

import yo.lib.mp.model.location.StationInfo

class StationItem(id: String, name: String, providerId: String, station: StationInfo?) : LocationProviderItem(ItemType.TYPE_STATION, id, name, null) {
    private val stationProviderId = providerId
    private var stationInfo = station
    private var stationSelected = false
    private var summary: String? = null
    private var detailText = ""
    private var loaded = false
    /**
     * NaN means the distance is unknown, and getDistanceText then returns an empty string.
     */
    private var distanceKm = Float.NaN
    private var latitude = 0.0
    private var longitude = 0.0

    // True for a non-free personal weather station of the Aeris provider
    private val paidPws: Lazy<Boolean> = lazy {
        "aeris" == stationProviderId && stationInfo?.isPws == true && stationInfo?.isFree == false
    }

    fun setDistanceKm(distanceKm: Float) {
        this.distanceKm = distanceKm
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
    }

    fun setLongitude(longitude: Double) {
        this.longitude = longitude
    }

    fun setDetailText(detailText: String) {
        this.detailText = detailText
    }

    fun setStation(station: StationInfo?) {
        stationInfo = station
    }

    fun getSummary(): String? = summary

    fun getDistanceKm(): Float = distanceKm

    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    fun getStationProviderId(): String = stationProviderId

    fun getDetailText(): String = detailText

    fun getStation(): StationInfo? = stationInfo

    override fun toString(): String {
        // Shows the base text, then the item's provider id and the station provider id separated
        // by a slash.
        return super.toString() + ": " + getProviderId() + "/" + stationProviderId
    }

    fun isStationSelected(): Boolean = stationSelected

    fun isLoaded(): Boolean = loaded

    /**
     * Computed on the first call only, so a later setStation does not change the result.
     */
    fun isPaidPws(): Boolean = paidPws.value

    fun setSummary(summary: String?) {
        this.summary = summary
    }

    fun setStationSelected(stationSelected: Boolean) {
        this.stationSelected = stationSelected
    }

    fun getDistanceText(): String {
        if (distanceKm.isNaN()) return ""
        // The formatter receives meters; for example, 2.5 km is passed as 2500.
        val text = TemperatureFormatter.formatValue("distance", distanceKm * 1000, true)
        return Localizer.translate("Distance") + " - " + text
    }
}

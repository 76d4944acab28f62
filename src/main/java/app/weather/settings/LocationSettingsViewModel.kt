/*
 * Shows a two-row summary for the current location: where current weather comes from and which
 * forecast provider is used. The settings select the current location on construction. Callers
 * rebuild the rows with refreshItems or onLocationChanged, which publish through listModel. A row
 * click hands the location id to the host through onActivityOpen, which must be assigned before
 * the first click.
 */
package app.weather.settings

import java.util.ArrayList

import common.Bundle2

import ui.ActivityResultEvent

import rs.lib.mp.event.ObservableProperty
import rs.lib.mp.ui.ViewModel

import i18n.Localizer

import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class LocationSettingsViewModel: ViewModel() {
    val listModel = ObservableProperty(emptyList<SectionItem>())
    val titleModel = ObservableProperty("YoWindow")
    lateinit var onActivityOpen: (ActivityResultEvent) -> Unit

    private val settings = LocationWeatherSettings()

    init {
        settings.selectCurrentLocation()
    }

    private fun disposeModels() {
        listModel.dispose()
        titleModel.dispose()
    }

    override fun onDispose() {
        disposeModels()
    }

    private fun getSelectedLocation(): LocationInfo {
        return checkNotNull(settings.getCityLocationInfo())
    }

    /**
     * Row area 0 is current weather and area 1 is forecast; onItemClick depends on these numbers.
     */
    private fun buildSummaryItems() {
        val list = ArrayList<SectionItem>()
        val currentItem = SectionItem(true, 0, Localizer.translate("Current weather"))
        val stationInfo = getSelectedLocation().stationInfo
        val name: String
        // A station, when set, wins over any provider. Without one, the location's current
        // provider is used, or else the provider that WeatherManager resolves.
        if (stationInfo == null) {
            val providerId = getSelectedLocation().getProviderId("current")?:WeatherManager.resolveProviderId("current")
            name = WeatherManager.getProviderName("current", providerId)?:""
        } else {
            name = StationsInfoSummaryUtil.buildStationSummary(stationInfo)
        }
        currentItem.summary = name
        list.add(currentItem)
        val forecastItem = SectionItem(true, 1, Localizer.translate("Weather forecast"))
        forecastItem.summary = settings.getForecastProviderName()
        list.add(forecastItem)
        listModel.setValue(list)
    }

     fun getStationInfo(): StationInfo? {
        return getSelectedLocation().stationInfo
    }

    fun refreshItems() {
        buildSummaryItems()
    }

    /**
     * Area 0 maps to request code 1, area 1 maps to 2, and any other value throws.
     */
    fun onItemClick(area: Int) {
        val requestCode = if (area == 0) {
            1
        } else if (area == 1) {
            2
        } else {
            throw IllegalArgumentException("Unknown item $area")
        }
        val params = Bundle2()
        // This is the key that ForecastSettingsViewModel.applyArguments reads.
        params.putString("extra_location_id", getSelectedLocation().id)
        onActivityOpen(ActivityResultEvent(requestCode, params))
    }

    fun onLocationChanged() {
        titleModel.setValue(getSelectedLocation().name)
        buildSummaryItems()
    }

    /**
     * Disposes the same models as onDispose.
     */
    fun release() {
        disposeModels()
    }

    companion object
}

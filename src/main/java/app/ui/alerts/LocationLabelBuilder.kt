/*
 * Builds labels that say where a location's weather comes from. describeStation names the selected
 * weather station, or falls back to the current-weather provider's name. describeSources appends "
 * / " and the forecast provider's name to that. Provider ids are resolved through WeatherManager,
 * and a null id is shown as the localized "Default".
 */
package app.ui.alerts

import android.text.SpannableStringBuilder
import app.ui2.formatStationTitle
import i18n.Localizer
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class LocationLabelBuilder(
    private val cityInfo: LocationInfo
) {
    private fun resolveProviderName(providerId: String?): String {
        if (providerId == null) {
            return Localizer.localize("Default")
        }

        val forecastProviderName = WeatherManager.getProviderName(providerId)
        // An id that WeatherManager does not know yields an empty string rather than "Default". A
        // label can then read "Station / " with nothing after the slash.
        return forecastProviderName ?: ""
    }

    fun describeStation(): CharSequence {
        val sb = SpannableStringBuilder()

        val currentProviderId = cityInfo.getProviderId("current")
        val stationInfo = cityInfo.stationInfo
        if (stationInfo != null) {
            sb.append(formatStationTitle(stationInfo))
        } else {
            // No weather station selected. Station name is the same as profider name.
            val currentProviderName = resolveProviderName(currentProviderId)
            sb.append(currentProviderName)
        }

        return sb
    }

    fun describeSources(): CharSequence {
        val sb = SpannableStringBuilder()

        val currentProviderId = cityInfo.getProviderId("current")
        val forecastProviderId = cityInfo.getProviderId("forecast")
        // The whole label collapses to a single "Default" only when all three are missing. With
        // just a station set, it reads "<station> / Default", because the null forecast id
        // resolves to "Default".
        if (currentProviderId == null &&
            forecastProviderId == null &&
            cityInfo.stationInfo == null
        ) {
            // No current, no forecast, no local station.
            sb.append(Localizer.localize("Default"))
            return sb
        }

        sb.append(describeStation())

        val forecastProviderName = resolveProviderName(forecastProviderId)
        sb.append(" / ")
        sb.append(forecastProviderName)

        return sb
    }
}

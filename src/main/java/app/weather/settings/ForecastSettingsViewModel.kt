/*
 * Lets the user pick a forecast weather provider, either for one location or globally, and applies
 * that pick. applyArguments must run before getItems, because the item list is built once and
 * marks the selected provider from selectedProviderId at that moment. onItemSelected records each
 * pick. applyChanges then does one of three things: it saves the pick to the location's settings,
 * raises a question through onQuestion, or writes the global provider. The answer to the question
 * comes back through resetLocationSettings or applyKeepLocation. Both of these write the global
 * provider and call onApplied.
 */
package app.weather.settings

import java.util.ArrayList

import common.Bundle2

import ui.DialogState

import rs.lib.mp.event.ObservableProperty
import rs.lib.mp.ui.ViewModel

import core.DebugFlags
import core.Log

import i18n.Localizer

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.WeatherManager

class ForecastSettingsViewModel : ViewModel() {
    @JvmField
    val title = ObservableProperty("")
    /**
     * True only when the arguments carried a location id; applyChanges then saves to that location
     * instead of globally.
     */
    private var fromLocation = false
    private val serviceTitle = Localizer.translate("Weather service")
    /**
     * Lazy, so the list is built once; later picks do not rebuild it, and applyArguments returns
     * early once it exists.
     */
    private val items = lazy { buildItems() }
    /**
     * "default" stands for no explicit provider; getSelectedProviderName maps it to
     * WeatherManager's default forecast provider.
     */
    private var selectedProviderId = "default"
    /**
     * Nothing resets this flag, so picking A, then B, then A again still counts as changed.
     */
    private var selectionChanged = false
    private val settings = LocationWeatherSettings()

    @JvmField
    var onApplied: (() -> Unit)? = null
    @JvmField
    var onQuestion: ((DialogState) -> Unit)? = null

    fun getItems(): List<ProviderItem> {
        return items.value
    }

    override fun onDispose() {
        onQuestion = null
        onApplied = null
    }

    fun onItemSelected(item: ProviderItem) {
        Log.debug("ForecastSettingsViewModel", "onItemSelected() ${item.getProviderId()}")
        val newProviderId = item.getProviderId()
        if (selectedProviderId != newProviderId) {
            selectionChanged = true
        }
        selectedProviderId = newProviderId
    }


    private fun getSelectedProviderId(): String = selectedProviderId

    fun resetLocationSettings() {
        applySettings(true)
        onApplied?.invoke()
    }

    fun applyArguments(args: Bundle2?) {
        // A turned screen finds its view model with the arguments applied and a pick maybe made.
        if (items.isInitialized()) return
        // A location id switches to that location's own forecast provider and a title with its
        // name; otherwise the global forecast provider is used.
        if (args != null && args.has("extra_location_id")) {
            val id = args.getString("extra_location_id")
            // A key present with a null value leaves title, location and selection untouched.
            if (id == null) return
            val providerId = "default"
            settings.setLocationId(id)
            title.setValue(Localizer.translate("Weather forecast") + " - " + getSelectedLocation().name)
            // Falls back to "default" when the location has no forecast provider of its own.
            selectedProviderId = settings.getProviderId("forecast") ?: providerId
            fromLocation = true
        } else {
            val providerId = "default"
            settings.selectCurrentLocation()
            title.setValue(Localizer.translate("Weather forecast"))
            selectedProviderId = WeatherManager.getProviderId("forecast") ?: providerId
        }
    }

    private fun buildItems(): List<ProviderItem> {
        val list = ArrayList<ProviderItem>()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationManager.getSelectedId())
        // Decides whether "nws" is offered; false when no city id resolves for the selected
        // location.
        val isUsa = cityId?.let { LocationInfoCache.get(it).isUsa } ?: false
        for (providerInfo in buildProviderItems(isUsa)) {
            val item = ProviderItem(providerInfo.id, providerInfo.name, providerInfo.message?.toString())
            item.setWeather(ItemClickHandler())
            // Example: a saved "nws" with isUsa false yields a list with no selected item.
            item.isSelected = getSelectedProviderId() == providerInfo.id
            list.add(item)
        }
        return list
    }

    /**
     * With true, the location's own forecast provider is cleared first, so the global value
     * written next applies there too.
     */
    private fun applySettings(resetLocationSettings: Boolean) {
        Log.debug("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            settings.resetProvider("forecast")
        }
        WeatherManager.setProviderId("forecast", getSelectedProviderId())
    }

    private fun getSelectedProviderName(): String {
        return WeatherManager.getProviderName(
            getSelectedProviderId().takeIf { it != "default" } ?: WeatherManager.getDefaultProviderId("forecast")
        ) ?: ""
    }

    /**
     * Returns true when a confirmation question was raised instead of applying.
     */
    fun tryApplyChanges(): Boolean {
        val changed = applyChanges()
        return changed
    }

    fun applyKeepLocation() {
        applySettings (false)
        onApplied?.invoke()
    }

    /**
     * Returns true when a confirmation question was raised instead of applying.
     */
    fun applyChanges(): Boolean {
        Log.info("applyChanges(), selectionChanged=$selectionChanged")
        // An unchanged pick writes nothing and returns false.
        if (selectionChanged) {
            if (this.fromLocation) {
                // Only this path calls onApplied directly; the global path at the else branch
                // writes silently.
                settings.onForecastProviderSelected(getSelectedProviderId(), true)
                onApplied?.invoke()
            } else if (settings.getProviderId("forecast") != null) {
                showConfirmDialog()
                return true
            } else {
                applySettings(false)
            }
        }
        return false
    }

    private fun showConfirmDialog() {
        val args = DialogState()
        val location = settings.getCityLocationInfo()?.name
        // The question names the resolved provider and the settings' city location.
        args.message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", getSelectedProviderName(), location.toString())
        onQuestion?.invoke(args)
    }

    fun getSelectedLocation(): LocationInfo {
        // Throws IllegalStateException when settings holds no city location.
        return checkNotNull(settings.getCityLocationInfo())
    }

    companion object {
        /**
         * Order is fixed: "default" first, then the debug or release provider list, then "nws"
         * last when supported.
         */
        fun getProviderIds(usaForecastSupported: Boolean): List<String> {
            val forecastProviders =
                if (DebugFlags.isDebug) WeatherManager.DEBUG_FORECAST_PROVIDERS else WeatherManager.FORECAST_PROVIDERS
            val ids = ArrayList<String>()
            ids.add("default")
            for (id in forecastProviders) {
                ids.add(id)
            }
            if (usaForecastSupported) {
                ids.add("nws")
            }
            return ids
        }

        @JvmStatic
        fun buildProviderItems(usaForecastSupported: Boolean): List<ProviderInfo> {
            val ids = getProviderIds(usaForecastSupported)
            val list = ArrayList<ProviderInfo>(ids.size)
            for (i in ids.indices) {
                val providerId = ids[i]
                val name = WeatherManager.getProviderName(providerId) ?: ""
                val info = ProviderInfo()
                // Only this provider id gets a message.
                if (providerId == "foreca-nowcasting") {
                    info.message = "By Foreca"
                }
                info.id = providerId
                info.name = name
                // Index 0 is always "default" from getProviderIds, so its name becomes the
                // translated "Default".
                if (i == 0) {
                    info.name = Localizer.translate("Default")
                }
                list.add(info)
            }
            return list
        }
    }
}

/*
 * Presents the weather settings screen as a set of ValueSignals, one per row, each rebuilt from
 * scratch by an update method. The row contents come from two sources: the city overrides in
 * LocationWeatherSettings and the global provider ids in WeatherManager. Row clicks are turned
 * into request codes and sent through actionEvent. The host reports back through onActivityResult,
 * which may apply the location and then refreshes the rows. Dialog text goes out through
 * messageListener and useProviderListener, which are cleared on dispose.
 */
package app.weather.settings

import i18n.Localizer
import core.Log
import ui.ActivityResultEvent
import ui.DialogState
import options.LoadingState
import options.ParameterState
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class WeatherSettingsViewModel() : ViewModel() {

    /**
     * Each update publishes a new SectionItem, LoadingState or ParameterState rather than changing
     * the current one.
     */
    val currentItem= ValueSignal(SectionItem(false))
    val forecastItem = ValueSignal(SectionItem(false))
    val fixItem = ValueSignal(LoadingState(false))
    val waterItem = ValueSignal(ParameterState(false))
    val uvItem = ValueSignal(ParameterState(false))
    val rainItem = ValueSignal(ParameterState(false))
    val locationItem = ValueSignal(SectionItem(false))
    val actionEvent = MotionSignal<ActivityResultEvent>()

    var messageListener: ((DialogState) -> Unit)? = null
    var useProviderListener: ((DialogState) -> Unit)? = null

    private val locationSettings = LocationWeatherSettings()

    fun getLocationInfo(): LocationInfo {
        // Throws IllegalStateException until a location with a city has been selected;
        // onViewCreated does this before any row is built.
        return checkNotNull(locationSettings.getCityLocationInfo())
    }

    fun onActivityResult(requestCode: Int): Boolean {
        Log.info(TAG, "handleActivityResult: $requestCode")
        // Codes 1 and 2 apply the location first; code 3 only refreshes the rows. Any other code,
        // including -1 from onPropertyClick, returns false with no refresh. The fix row is not
        // refreshed here.
        when (requestCode) {
            REQUEST_PERMISSIONS_INITIAL, REQUEST_PERMISSIONS_OPEN_MANAGER ->
                locationSettings.applyLocation();
            REQUEST_KEEP_CURRENT_LOCATION -> {}
            else -> return false
        }
        updateCurrentItem()
        updateForecastItem()
        updateParameterItems()
        updateLocationItem()
        return true
    }

    fun isForecaProvider(providerId: String?): Boolean {
        // Uses the same test as isForecaProviderId.
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    fun showForecaWarning(show: Boolean, state: LoadingState) {
        // Does nothing when show is false. A missing provider name is formatted as "".
        if (!show) return

        val cmd =
            Localizer.format(
                "Parameter \"{0}\" is provided by \"{1}\" weather service only.",
                state.title.toString(),
                WeatherManager.getProviderName("foreca") ?: ""
            )
        val useForeca =
            Localizer.format(
                "Receive weather from \"{0}\"?",
                WeatherManager.getProviderName("foreca") ?: ""
            )
        val msg = DialogState()
        msg.message = cmd + "\n\n" + useForeca
        messageListener?.invoke(msg)
    }

    fun resetToDefaults() {
        applyDefaultProviders(true)
    }


    /**
     * With reset true, the city's current and forecast overrides are cleared first, which also
     * drops the station. The global ids are then set to the foreca pair before every row is
     * rebuilt.
     */
    private fun applyDefaultProviders(reset: Boolean) {
        if (reset) {
            locationSettings.resetProvider(P_REQUEST_CURRENT)
            locationSettings.resetProvider(P_REQUEST_FORECAST)
        }
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        WeatherManager.setProviderId("forecast", "foreca")
        updateParameterItems()
        updateCurrentItem()
        updateForecastItem()
        updateLocationItem()
    }


    private fun buildLocationSummary(): String {
        val sb = StringBuilder()
        val currentProviderId = getLocationInfo().getProviderId(P_REQUEST_CURRENT)
        val stationInfo = getLocationInfo().stationInfo
        // A selected station takes priority over the provider name.
        if (stationInfo != null) {
            val stationSummary = StationsInfoSummaryUtil.buildStationSummary(stationInfo)
            sb.append(stationSummary)
        } else {
            sb.append(getProviderDisplayName(currentProviderId))
        }
        return sb.toString()
    }

    private fun getProviderDisplayName(providerId: String?): String {
        var providerName: String
        // A null provider id means no override and is shown as "Default".
        if (providerId == null) {
            providerName = Localizer.translate("Default")
        } else {
            providerName = WeatherManager.getProviderName(providerId)?:""
        }
        return providerName
    }

    private fun isForecaProviderId(providerId: String?): Boolean {
        return "foreca" == providerId
                || "foreca-nowcasting" == providerId
    }

    private fun isRainChanceAvailable(): Boolean {
        // The forecast provider resolved by WeatherManager is checked first, and a city override
        // can only switch the result on. For example, global "foreca" with city override "x" still
        // gives true.
        var rainChanceAvailable: Boolean = isForecaProviderId(WeatherManager.resolveProviderId("forecast"))
        val forecastProviderId = this.locationSettings.getProviderId(P_REQUEST_FORECAST)
        if (forecastProviderId != null) {
            rainChanceAvailable = rainChanceAvailable or isForecaProviderId(forecastProviderId)
        }
        return rainChanceAvailable
    }

    private fun isAdvancedAvailable(): Boolean {
        // Both global ids must be foreca ones, and each city override must be absent or a foreca
        // one. For example, global ids "foreca" and "foreca-nowcasting" with a city current
        // override of "x" give false.
        val alwaysForeca: Boolean = isForecaProvider(WeatherManager.getProviderId("forecast"))
                    && isForecaProvider(WeatherManager.getProviderId("current"))
        val currentProviderId = this.locationSettings.getProviderId(P_REQUEST_CURRENT)
        val forecastProviderId = this.locationSettings.getProviderId(P_REQUEST_FORECAST)
        val advancedAvailable = ((currentProviderId == null || isForecaProvider(currentProviderId))
                && (forecastProviderId == null || isForecaProvider(forecastProviderId)))
        return alwaysForeca && advancedAvailable
    }



    private fun updateCurrentItem() {
        val item = SectionItem(true, 0, Localizer.translate("Current weather"))
        // The global current provider id is used, not the city override. Priority is station
        // summary, then provider name, then "Default".
        val actualProviderId = WeatherManager.getProviderId("current")
        val stationInfo = getLocationInfo().stationInfo
        item.summary = if (stationInfo != null) {
            StationsInfoSummaryUtil.buildStationSummary(stationInfo)
        } else if (actualProviderId != null) {
            WeatherManager.getProviderName(actualProviderId)?:""
        } else {
            Localizer.translate("Default")
        }
        currentItem.update(item)
    }

    private fun updateForecastItem() {
        val forecastProviderId = WeatherManager.getProviderId("forecast")
        var forecastProviderName = Localizer.translate("Default")
        if (forecastProviderId != null) {
            // Falls back to "Default" both when the id is null and when it has no name.
            forecastProviderName = WeatherManager.getProviderName(forecastProviderId) ?: Localizer.translate("Default")
        }
        val item = SectionItem(true, 1, Localizer.translate("Weather forecast"))
        item.summary = forecastProviderName
        forecastItem.update(item)
    }

    private fun updateLocationItem() {
        // Row id 5 matches the REQUEST_KEEP_CURRENT_LOCATION mapping in onPropertyClick. A missing
        // city gives a null title.
        val item = SectionItem(true, 5, locationSettings.getCityLocationInfo()?.name)
        val sb = StringBuilder()
        val providerId = getLocationInfo().getProviderId(P_REQUEST_CURRENT)
        val forecastProviderId = getLocationInfo().getProviderId(P_REQUEST_FORECAST)
        // "Default" appears only when neither override nor a station is set. Otherwise the text is
        // "current / forecast". For example, with only a forecast override of "foreca", it reads
        // "Default / " followed by the foreca name.
        if (providerId == null && forecastProviderId == null && getLocationInfo().stationInfo == null) {
            sb.append(Localizer.translate("Default"))
        } else {
            sb.append(buildLocationSummary())
            sb.append(" / ")
            sb.append(getProviderDisplayName(forecastProviderId))
        }
        item.summary = sb.toString()
        locationItem.update(item)
    }

    private fun updateFixItem() {
        val locationManager = YoModel.locationManager
        val item = LoadingState(true)
        item.title = Localizer.translate("Fix Weather")
        // Highlighted when the selected location is "#home". This row is built only in
        // onViewCreated.
        item.highlighted = "#home" == locationManager.selectedId
        fixItem.update(item)
    }



    private fun updateParameterItems() {
        // Water and UV share one availability flag, while rain chance has its own. On each row,
        // highlighted is the inverse of enabled.
        val advancedAvailable = isAdvancedAvailable()
        val waterItem = ParameterState(true)
        waterItem.id = 2
        waterItem.title = Localizer.translate("Water temperature")
        waterItem.setEnabled(advancedAvailable)
        waterItem.highlighted = !waterItem.isEnabled()
        this.waterItem.update(waterItem)

        val uvItem = ParameterState(true)
        uvItem.id = 3
        uvItem.title = Localizer.translate("UV index")
        uvItem.setEnabled(advancedAvailable)
        uvItem.highlighted = !uvItem.isEnabled()
        this.uvItem.update(uvItem)

        val rainItem = ParameterState(true)
        rainItem.id = 4
        rainItem.title = Localizer.translate("Rain chance")
        rainItem.setEnabled(isRainChanceAvailable())
        rainItem.highlighted = !rainItem.isEnabled()

        this.rainItem.update(rainItem)
    }

    fun onStateChanged() {
        updateParameterItems()
    }

    fun onPropertyClick(id: Int) {
        Log.info(TAG, "onPropertyClick: " + id)
        // Ids 0, 1 and 5 are the SectionItem ids of the current, forecast and location rows. Any
        // other id dispatches -1, which onActivityResult rejects.
        val requestCode = when (id) {
            0 -> REQUEST_PERMISSIONS_INITIAL
            1 -> REQUEST_PERMISSIONS_OPEN_MANAGER
            5 -> REQUEST_KEEP_CURRENT_LOCATION
            else -> -1
        }
        actionEvent.dispatch(ActivityResultEvent(requestCode))
    }

    fun onViewCreated() {
        Log.info(TAG, "onViewCreated")
        // Must come before the updates, because they call getLocationInfo.
        locationSettings.selectCurrentLocation()
        updateCurrentItem()
        updateForecastItem()
        updateFixItem()
        updateParameterItems()
        updateLocationItem()
    }

    override fun onDispose() {
        waterItem.dispose()
        uvItem.dispose()
        rainItem.dispose()
        currentItem.dispose()
        forecastItem.dispose()
        fixItem.dispose()
        actionEvent.dispose()
        // Listeners are nulled so that no dialog is sent after dispose.
        messageListener = null
        useProviderListener = null
        locationItem.dispose()
    }

    fun onViewDestroyed() {
        Log.info(TAG, "onViewDestroyed")
    }

    fun refreshParameterItems() {
        updateParameterItems()
    }

    fun askForecaProvider() {
        val currentProviderId = this.locationSettings.getProviderId(P_REQUEST_CURRENT)
        val forecastProviderId = this.locationSettings.getProviderId(P_REQUEST_FORECAST)
        // Asks only when some city override exists and is not a foreca one. Otherwise the global
        // ids are set without clearing overrides; for example, with no overrides at all,
        // applyDefaultProviders(false) runs directly.
        if ((forecastProviderId != null && !isForecaProvider(forecastProviderId))
            || (currentProviderId != null && !isForecaProvider(currentProviderId))
        ) {
            val message = DialogState()
            val providerName = WeatherManager.getProviderName("foreca")
            message.message = Localizer.format(
                "Do you want to use \"{0}\" for \"{1}\"?",
                providerName ?: "",
                locationSettings.getCityLocationInfo()?.name ?: ""
            )
            useProviderListener?.invoke(message)

        } else {
            applyDefaultProviders(false)
        }
    }

    companion object {
        private const val TAG = "WeatherSettingsViewModel"
        /**
         * Request names shared with LocationWeatherSettings and LocationInfo provider lookups.
         */
        private const val P_REQUEST_CURRENT = "current"
        private const val P_REQUEST_FORECAST = "forecast"

        // request codes sent through actionEvent and handled in onActivityResult
        private const val REQUEST_PERMISSIONS_INITIAL = 1
        /**
         * Codes 1 and 2 make onActivityResult apply the location; code 3 only refreshes.
         */
        private const val REQUEST_PERMISSIONS_OPEN_MANAGER = 2
        private const val REQUEST_KEEP_CURRENT_LOCATION = 3
    }

    /**
     * The switch keeps the state the user gave it until the parameter items are rebuilt.
     */
    fun onSwitchToggled(isChecked: Boolean, item: ParameterState) {
        // Changes only the passed item and publishes nothing through the signal.
        item.shown = isChecked
    }

    /** The moment whose weather the settings are shown beside. */
    var momentModel: MomentModel? = null
        private set

    /**
     * Since the setter is private, this constructor is the only way momentModel is set.
     */
    constructor(momentModel: MomentModel) : this() {
        this.momentModel = momentModel
    }
}

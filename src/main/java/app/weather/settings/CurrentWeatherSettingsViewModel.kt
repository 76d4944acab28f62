/*
 * Drives a settings screen that chooses where current weather comes from: a weather provider or a
 * weather station, either for the current location or for a location id passed in the arguments.
 * initWithArguments must run first, because it picks the location and builds the lateinit provider
 * and station list controllers that almost every other method uses. Picking a provider clears any
 * station pick, and picking a station clears any provider pick, so checkSelectionLimit can insist
 * on at most one selected item. On back press, applyChanges2 chooses between saving, offering the
 * "foreca" forecast, or prompting. The view reacts through the nullable callbacks, which onDispose
 * drops.
 */
package app.weather.settings

import common.Bundle2 as Container
import core.DebugFlags
import core.Log
import app.services.CrashReporter
import i18n.Localizer
import rs.lib.mp.event.ObservableString
import rs.lib.mp.ui.ViewModel
import time.TimeUtils
import ui.ActivityResult
import ui.ActivityResultEvent
import ui.DialogState
import state.LoadState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherSettingsViewModel : ViewModel() {

    companion object {
        /**
         * Create a station confirmation text.
         */
        fun buildStationConfirmText(stationInfo: StationInfo): String {
            // The id and name are joined, but if they are equal only the name is used. For
            // example, "X1" and "Garden" give "X1 Garden", and "X1" and "X1" give "X1". If both
            // are null they also count as equal, so the result is "".
            var stationName = "${stationInfo.simpleId} ${stationInfo.name}"
            if (stationInfo.simpleId == stationInfo.name) {
                stationName = stationInfo.name ?: ""
            }
            // trimIndent drops the blank first and last lines and the shared indent, which leaves
            // the warning followed by "\n\n". The question below therefore starts after one empty
            // line.
            var builder = """
     ${Localizer.format("Private Weather Stations may not be reliable.")}


     """.trimIndent()
            builder += Localizer.format("Do you really want to receive the weather from \"{0}\"?", stationName)
            return builder
        }
    }
    // UI callbacks
    var onShowDialog: ((DialogState) -> Unit)? = null
    var onShowMessage: ((String) -> Unit)? = null
    var onUrlOpen: ((String) -> Unit)? = null
    var onMapOpen: ((ActivityResultEvent) -> Unit)? = null
    var onStationFromResult: ((StationItem) -> Unit)? = null
    var onNoLicense: (() -> Unit)? = null
    /**
     * Receives a dialog whose accept action selects the station that was clicked.
     */
    var onPwsConfirm: ((DialogState) -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    private var onFinishedListener: ((ProviderItem?) -> Unit)? = null
    // Core models and observables
    val title = ObservableString("")
    private val serviceName = Localizer.translate("Weather service")
    val providerGroup = HeaderItem(serviceName, "p")
    val providerItems = mutableListOf<ProviderItem>()
    /**
     * This is lazy because createMapItem calls stationsTitle, which needs a city location. It must
     * not be read before initWithArguments.
     */
    val mapItem: HeaderItem by lazy { createMapItem() }
    val addStationItem: ListItem by lazy { createAddStationItem() }
    // State flags
    private lateinit var stationListController: StationListController
    /**
     * Reading this or stationListController before initWithArguments throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var providerListController: ProviderListController
    private val locationController = LocationWeatherSettings()
    /**
     * Set by onProviderSelected and cleared by selectStation. applyChanges2 only acts when it is
     * set or a station is selected.
     */
    private var providerChanged = false
    /**
     * When true, confirmProviderChange also resets the location's "forecast" provider.
     */
    private var forecastChanged = false
    /**
     * Once set, shouldRecommendForeca returns false for the rest of this view model's life.
     */
    private var forecastDeclined = false
    /**
     * True when a location id was passed in. Saves then go through locationController instead of
     * the global WeatherManager settings.
     */
    private var fromLocation = false
    val stationListState : LoadState
        get() = stationListController.state
    // Navigation callbacks
    var onItemChanged: ((ListItem) -> Unit)? = null
    // Init data
    private var arguments: Container? = null
    val stations: List<StationItem>
        get() = stationListController.stations

    /**
     * Provider id comes from the global "current" setting, or from the location's own setting when
     * fromLocation is set. Null falls back to "default". A location that already has a station
     * overrides the id with "".
     */
    private fun rebuildProviderList() {
        // Throws if no location was selected.
        val locationInfo = locationController.getLocationInfo()!!
        val initialLocationInfo = locationController.getCityLocationInfo()!!
        var providerId = WeatherManager.getProviderId("current")
        if (fromLocation) {
            providerId = initialLocationInfo.getProviderId("current")
        }
        if (providerId == null) {
            providerId = "default"
        }
        if (initialLocationInfo.stationInfo != null) {
            providerId = ""
        }
        this.providerListController = ProviderListController(locationInfo, providerId)
        // The listener is registered before loadWeatherAsync so that updates from the load reach
        // the view.
        this.providerListController.itemChangedSignal.add { this.handleProviderItemChanged(it) }
        // Clearing first keeps providerItems an exact copy of the controller's items.
        this.providerItems.clear()
        this.providerItems.addAll(this.providerListController.items)
        this.providerListController.loadWeatherAsync()
    }

    private fun handleProviderItemChanged(item: ProviderItem) {
        this.onItemChanged?.invoke(item)
        this.onFinishedListener?.invoke(item)
    }

    private fun rebuildStationList() {
        val params = buildRequestParams()
        this.stationListController = StationListController(params)
        this.stationListController.itemListener = { item ->
            this@CurrentWeatherSettingsViewModel.handleStationItemChanged(item)
        }
        // With "allow_station_settings" false, the controller is still built but stations are
        // never loaded.
        if (this.isStationSettingsAllowed()) {
            this.stationListController.loadStations()
        }
    }

    private fun handleStationItemChanged(item: StationItem) {
        this.onItemChanged?.invoke(item)
    }

    private fun hasSelectedStation(): Boolean {
        return this.stations.any { it.isSelected }
    }

    /**
     * Request code 11 matches the event built by openStationMap. An unknown station id is ignored
     * silently.
     */
    fun handleStationResult(result: ActivityResult) {
        when (result.requestCode) {
            11 -> {
                val stationId = result.data.getString("station_id")
                val station = stationListController.stations.firstOrNull { it.getProviderId() == stationId } ?: return
                this.selectStation(station)
                onStationFromResult?.invoke(station)
            }
        }
    }

    /**
     * True means a dialog was shown or onFinish was called. False means the caller should continue
     * with its normal back action.
     */
    fun onBackPressed(): Boolean {
        Log.debug("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges2()
    }

    /**
     * For a passed-in location, "foreca" becomes that location's forecast provider and everything
     * is saved at once. Otherwise the global forecast provider is set and the current provider
     * still has to be applied.
     */
    private fun acceptForecast() {
        if ( fromLocation) {
            locationController.onForecastProviderSelected("foreca", true)
            this.saveProviderSettings()
            onFinish?.invoke()
            return
        }
        forecastChanged = true
        WeatherManager.setProviderId("forecast", "foreca")

        this.finishIfNoPrompt()
    }

    private fun declineForecast() {
        forecastDeclined = true
        if (fromLocation) {
            this.saveProviderSettings()
            onFinish?.invoke()
            return
        }
        this.finishIfNoPrompt()
    }

    /**
     * Finishes only if ensureCurrentProvider applied the provider. Otherwise the location has its
     * own provider and a prompt message was shown instead.
     */
    private fun finishIfNoPrompt() {
        if (this.ensureCurrentProvider()) {
            onFinish?.invoke()
        }
    }


    fun onLinkClick() {
        Log.debug("CurrentWeatherSettingsViewModel", "onLinkClick")
        onUrlOpen?.invoke("https://www.pwsweather.com")
    }

    /**
     * Resets the location's own providers before setting the global current provider.
     */
    fun confirmProviderChange() {
        this.applyProviderChoice(true)
        onFinish?.invoke()
    }

    /**
     * Keeps the location's own providers, but still writes the global current provider.
     */
    fun cancelProviderChange() {
        this.applyProviderChoice(false)
        onFinish?.invoke()
    }

    /**
     * Order matters: the provider is selected first, then any station pick is cleared, including
     * the location's stored station. Only then is the single-selection rule checked.
     */
    fun onProviderSelected(item: ProviderItem) {
        Log.debug("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")

        this.selectProvider(item.getProviderId())

        this.providerChanged = true

        this.clearStationSelection()

        if ( this.fromLocation) {
            locationController.onStationSelected(null, null, true)
        }
        this.checkSelectionLimit()
    }

    fun reloadStations() {
        if (this.isStationSettingsAllowed()) {
            this.stationListController.loadStations()
        }
    }

    /**
     * Paid stations need an unlimited license. Stations flagged as PWS need confirmation through
     * onPwsConfirm. Any other station is selected at once.
     */
    fun onStationClick(item: StationItem) {
        if (item.isPaidPws() && !YoModel.licenseManager.isUnlimited) {
            onNoLicense?.invoke()
            return
        }

        val stationInfo = item.getStation()
        if (stationInfo != null && stationInfo.isPws) {
            // Show confirmation for private/personal weather stations
            val dialogState = DialogState()
            dialogState.message = buildStationConfirmText(stationInfo)
            dialogState.onAccept = { selectStationAfterConfirm(item) }
            onPwsConfirm?.invoke(dialogState)
        } else {
            this.selectStation(item)
        }
    }

    private fun selectStationAfterConfirm(item: StationItem) {
        this.selectStation(item)
    }

    fun deleteStation(item: StationItem) {
        this.stationListController.requestWeatherIfNeeded(item)
    }

    /**
     * Returns silently when there is no city location.
     */
    fun openStationMap() {
        Log.debug("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        val position = locationController.getEarthPosition()
        val info = locationController.getCityLocationInfo() ?: return
        val args = StationsMapViewModel.createStationListArgs(position.latitude, position.longitude, info.id)
        val event = ActivityResultEvent(11, args)
        onMapOpen?.invoke(event)
    }

    /**
     * Public, so callers must check the license first, as onStationClick does, or this throws.
     */
    fun chooseStation(item: StationItem) {
        Log.debug("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        if (item.isPaidPws() && !YoModel.licenseManager.isUnlimited) {
            throw IllegalStateException("Locked station selected")
        }
        this.clearProviderSelection()
        // An empty provider id stores a null station provider id.
        val stationProviderId = if ("" == item.getProviderId()) null else item.getStationProviderId()
        val info = item.getStation()
        locationController.onStationSelected(stationProviderId, info, true)
        this.checkSelectionLimit()
    }

    fun initWithArguments(args: Container?) {
        // A turned screen finds its view model with the lists built and a pick maybe made.
        if (providerItems.isNotEmpty()) return
        // Kept for isStationSettingsAllowed.
        this.arguments = args
        val locationId = args?.getString("extra_location_id")
        if (locationId == null) {
            locationController.selectCurrentLocation()
            this.title.value = Localizer.translate("Current weather")
        } else {
            fromLocation = true
            locationController.setLocationId(locationId)
            val locationInfo = locationController.getCityLocationInfo()!!
            this.title.value = Localizer.translate("Current weather") + " - " + locationInfo.name
        }

        // Both lists depend on the location chosen above, and the provider list is built first.
        this.rebuildProviderList()
        this.rebuildStationList()
    }

    /**
     * Items are matched by provider id, so a station from the map result marks this list's own
     * item. providerChanged is cleared because a station now replaces any provider pick.
     */
    private fun selectStation(item: StationItem) {
        this.providerChanged = false
        this.clearProviderSelection()
        this.clearStationSelection()
        val foundItem = this.stations.firstOrNull { it.getProviderId() == item.getProviderId() }
        if (foundItem != null) {
            foundItem.isSelected = true
            onItemChanged?.invoke(foundItem)
        }
        this.chooseStation(item)
    }

    fun selectProvider(value: String) {
        this.providerListController.selectProvider(value)
    }

    /**
     * Needs stationListController, so it is only valid after initWithArguments.
     */
    fun setOnStationsChanged(value: (() -> Unit)?) {
        stationListController.finishListener = value
    }

    /**
     * With a passed-in location: returns false if nothing changed, offers "foreca" when there is
     * no station and shouldRecommendForeca allows it, and otherwise saves and finishes. Without
     * one, it only acts when a provider changed and no station is selected. It then offers
     * "foreca", or applies the provider and returns false, or shows a prompt and returns true.
     */
    fun applyChanges2(): Boolean {
        var hasSelectedStation = hasSelectedStation()
        if (this.fromLocation) {
            if (!hasSelectedStation && !this.providerChanged) {
                return false
            }
            if (!hasSelectedStation && this.shouldRecommendForeca()) {
                this.askForecastRecommendation()
                return true
            }

            this.saveProviderSettings()
            onFinish?.invoke()
            return true
        }

        Log.i("applyChanges(), providerChanged=" + this.providerChanged + ", stationSelected=" + hasSelectedStation + ", shouldShowForecaRecommendation=" + this.shouldRecommendForeca())
        if (!this.providerChanged || hasSelectedStation) {
            return false
        }
        if ( this.shouldRecommendForeca()) {
            this.askForecastRecommendation()
            return true
        }
        if (this.ensureCurrentProvider()) {
            return false
        }
        return true
    }

    /**
     * Runs only in debug builds. For example, one selected provider plus one selected station
     * gives 2, which reports the list sizes to CrashReporter and throws.
     */
    fun checkSelectionLimit() {
        if (DebugFlags.isDebug) {
            val selectedProviderItems = providerItems.filter { it.isSelected }
            val stationItems = stations.filter { it.isSelected }
            if (selectedProviderItems.size + stationItems.size > 1) {
                val reporter = CrashReporter
                reporter.setInt("providerItems.size", this.providerItems.size)
                reporter.setInt("stationItems.size", this.stations.size)
                throw IllegalStateException("too many items selected")
            }
        }
    }

    /**
     * Callbacks are nulled so the view model does not keep the view alive. This requires
     * initWithArguments to have run, because both controllers are lateinit.
     */
    override fun onDispose() {
        this.providerItems.clear()
        this.title.dispose()
        this.onFinishedListener = null
        this.onItemChanged = null
        this.onFinish = null
        this.onShowDialog = null
        onShowMessage = null
        this.onUrlOpen = null
        this.onMapOpen = null
        this.onStationFromResult = null
        this.onNoLicense = null
        this.onPwsConfirm = null
        this.providerListController.dispose()
        this.stationListController.clearListeners()
    }

    fun currentProviderId(): String = this.providerListController.selectedProviderId

    fun stationsTitle(): String {
        val cityName = locationController.getCityLocationInfo()!!.name
        return cityName + " - " + Localizer.translate("Weather stations")
    }

    /**
     * "default" is resolved to the real provider id before its name is looked up. An unknown name
     * gives "".
     */
    private fun currentProviderName(): String {
        val currentProviderId = currentProviderId()
        var id: String? = currentProviderId
        if (id == "default") {
            id = WeatherManager.resolveProviderId("current")
        }
        return WeatherManager.getProviderName(id) ?: ""
    }


    /**
     * True when the current provider is "foreca" or "foreca-nowcasting" and the forecast provider
     * is not "foreca". That forecast provider is the location's when fromLocation is set, and the
     * global one otherwise. For example, "foreca-nowcasting" with a different forecast provider
     * gives true, unless the offer was declined.
     */
    private fun shouldRecommendForeca(): Boolean {
        if (forecastDeclined) return false
        val currentId = currentProviderId()
        return if (fromLocation) {
            (currentId == "foreca" || currentId == "foreca-nowcasting") && "foreca" != locationController.getProviderId("forecast")
        } else {
            (currentId == "foreca" || currentId == "foreca-nowcasting") && "foreca" != WeatherManager.getProviderId("forecast")
        }
    }

    /**
     * Defaults to true when there are no arguments or the key is missing.
     */
    private fun isStationSettingsAllowed(): Boolean = arguments?.getBoolean("allow_station_settings", true) ?: true

    /**
     * Only the first selected item is cleared, which relies on at most one being selected.
     */
    private fun clearProviderSelection() {
        val firstSelected = providerItems.firstOrNull { it.isSelected }
        if (firstSelected != null) {
            firstSelected.isSelected = false
            onItemChanged?.invoke(firstSelected)
        }
    }

    private fun clearStationSelection() {
        val firstSelected = stations.firstOrNull { it.isSelected }
        if (firstSelected != null) {
            firstSelected.isSelected = false
            onItemChanged?.invoke(firstSelected)
        }
    }

    private fun createMapItem(): HeaderItem {
        val headerItem = HeaderItem(stationsTitle(), "s")
        headerItem.checked = YoModel.isMapAvailable
        headerItem.subtitle = Localizer.translate("Map")
        return headerItem
    }

    private fun createAddStationItem(): ListItem = ListItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, description = Localizer.translate("Add your weather station"))

    /**
     * The global current provider is written in both cases. The reset only removes the location's
     * own overrides.
     */
    private fun applyProviderChoice(resetProviders: Boolean) {
        if (resetProviders) {
            locationController.resetProvider("current")
            if (forecastChanged) {
                locationController.resetProvider("forecast")
            }
        }
        WeatherManager.setProviderId("current", this.currentProviderId())
    }

    /**
     * Accept stores "foreca" as the forecast provider. Skip goes straight to finishIfNoPrompt.
     * Decline also blocks later offers.
     */
    private fun askForecastRecommendation() {
        val providerName = WeatherManager.getProviderName("foreca") ?: ""
        val message = Localizer.format("Receive Weather Forecast from \"{0}\" as well?", providerName)
        val dialogState = DialogState()
        dialogState.message = message
        dialogState.onAccept = { onForecastAcceptedAction() }
        dialogState.onSkip = { onForecastSkippedAction() }
        dialogState.onDecline = { onForecastDeclinedAction() }
        onShowDialog?.invoke(dialogState)
    }

    private fun onForecastDeclinedAction() {
        this.declineForecast()
    }

    private fun onForecastAcceptedAction() {
        this.acceptForecast()
    }

    private fun onForecastSkippedAction() {
        this.finishIfNoPrompt()
    }

    /**
     * If the location has its own "current" provider, the choice is not applied and the user gets
     * a prompt (returns false). Otherwise it is applied globally and returns true.
     */
    private fun ensureCurrentProvider(): Boolean {
        if (locationController.getProviderId("current") != null) {
            this.showUseProviderPrompt()
            return false
        }
        this.applyProviderChoice(false)
        return true
    }

    private fun saveProviderSettings() {
        val currentId = this.currentProviderId()
        // Provider settings come from the station items only when no station is selected.
        val saveFromStationItems = !hasSelectedStation()
        locationController.onCurrentProviderSelected(currentId, saveFromStationItems, true)
    }

    private fun showUseProviderPrompt() {
        val providerName = this.currentProviderName()
        val cityName = locationController.getCityLocationInfo()?.name ?: ""
        val message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, cityName)
        onShowMessage?.invoke(message)
    }

    /**
     * Latitude and longitude are always sent. The location id, and the isWithinDistance result at
     * the current time stored under "extraIsNight", are only added when a city location exists.
     */
    private fun buildRequestParams(): Container {
        val extraArgs = Container()
        val position = locationController.getEarthPosition()
        extraArgs.putDouble("extraLatitudeId", position.latitude)
        extraArgs.putDouble("extraLongitudeId", position.longitude)
        val locationInfo = locationController.getCityLocationInfo()
        if (locationInfo != null) {
            extraArgs.putString("extraLocationId", locationInfo.id)
            val now = TimeUtils.now()
            val isWithinDistance = locationController.isWithinDistance(now, locationInfo)
            extraArgs.putBoolean("extraIsNight", isWithinDistance)
        }
        return extraArgs
    }
}

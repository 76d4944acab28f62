/*
 * Backs a map of nearby weather stations: it downloads the station list for the coordinates in its
 * argument bundle, publishes it as observable state, tracks one selected station by provider id,
 * and loads current weather for that station. Selection changes, license prompts and final choices
 * reach the UI through callbacks it sets, and onDispose drops them all. Picking a paid station
 * without an unlimited license stores it as pending and raises the license prompt; a later
 * checkLicenseChange forwards it as chosen if the license has become unlimited. setArgs must run
 * before anything reads the location id or coordinates, because args is lateinit.
 */
package app.weather.settings

import time.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import common.Bundle2 as Container
import app.state.StateResult
import rs.lib.mp.event.ListenerWrapper
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.BaseViewModel
import json.JsonConverter
import core.Log
import i18n.Localizer
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon
import app.geo.PositionCalculator as DaylightCalculator

class StationsMapViewModel : BaseViewModel() {
    /**
     * Outcome of the latest weather load for the selected station as a StateResult; null until the
     * first result is published.
     */
    private val weatherData = ObservableValue<StateResult<ItemClickHandler?>?>(null)
    /**
     * Station list state: loading while the request runs, then success with the parsed stations or
     * an error with a translated message.
     */
    private val stationsData = ObservableValue<StateResult<List<StationItem>?>?>(null)
    private var selectionListener: ((StationItem) -> Unit)? = null
    private var stationCallback: ((StationItem, Boolean) -> Unit)? = null
    private var licenseCallback: ((Boolean) -> Unit)? = null
    /**
     * Provider id of the selected station; lookups match it against getProviderId, so the
     * selection resolves to null once that id is missing from the list.
     */
    private var selectedId: String? = null
    private var licenseRequiredCallback: (() -> Unit)? = null
    private var stationChosenCallback: ((Container) -> Unit)? = null
    private var stationRequest: JsonDownloadTask? = null
    private lateinit var args: Container
    /**
     * License state recorded by checkLicenseChange, compared with the current state to detect a
     * change while a station is pending.
     */
    private var wasUnlimited = false
    /**
     * Paid station chosen without an unlimited license; every checkLicenseChange call clears it.
     */
    private var pendingStationId: String? = null
    /**
     * The active weather download, or null; handleWeatherLoaded drops any result that arrives
     * while this is null.
     */
    private var weatherTask: WeatherDownloadTask? = null
    /**
     * Checked by provider id before downloading; a non-null entry is published directly and no
     * request is made.
     */
    private val weatherCache = HashMap<String?, ItemClickHandler?>()
    private val daylightCalculator = DaylightCalculator()
    /**
     * Stored as a single lambda instance, and that instance is added to each weather task's finish
     * signal.
     */
    private val weatherDoneListener: (TaskEvent) -> Unit = { e: TaskEvent ->
        this.onWeatherTaskFinished(
            e
        )
    }
    /**
     * Reused by toWeatherInfo, so each call overwrites it with the newly parsed weather JSON.
     */
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()

    /**
     * Returns null if no list has loaded, if nothing is selected, or if the selected id is no
     * longer in the list.
     */
    fun getSelectedStation(): StationItem? {
        val list = stationsData.value?.data ?: return null
        val id = selectedId ?: return null
        return list.firstOrNull { it.getProviderId() == id }
    }

    fun clearSelection() {
        deselectCurrent()
    }

    /**
     * Unmarks the previous station, marks the clicked one and passes true to the license callback.
     * Returns silently when no list is loaded, but throws when the id is not in the list.
     */
    fun onStationClick(stationId: String) {
        Log.info("StationsMapViewModel", "onStationClick: $stationId")
        val list = stationsData.value?.data ?: return
        val item = list.firstOrNull{it.getProviderId() == stationId}?: error("Required value was null.")
        val prevId = selectedId
        // The previous station is unmarked only if it is still in the list; clicking the already
        // selected station unmarks it and then marks it again.
        if (prevId != null) {
            val prev = list.firstOrNull { it.getProviderId() == prevId }
            if (prev != null) {
                stationCallback?.invoke(prev, false)
            }
        }
        selectedId = stationId
        stationCallback?.invoke(item, true)
        licenseCallback?.invoke(true)
    }

    fun selectStation(station: StationItem) {
        // A paid station needs an unlimited license; without one its id is stored as pending and
        // the license prompt is raised instead of reporting the choice.
        if (station.isPaidPws() && !licenseManager.isUnlimited) {
            pendingStationId = station.getProviderId()
            licenseRequiredCallback?.invoke()
            return
        }
        stationChosenCallback?.invoke(createStationArgs(station.getProviderId()))
    }

    /**
     * Each call starts a fresh download and replaces stationRequest, so onStationsTaskFinished
     * ignores results from earlier calls.
     */
    fun requestStationList() {
        val task = JsonDownloadTask(buildStationListUrl(latitude, longitude))
        task.manual = true
        task.onFinishSignal.addListener(ListenerWrapper.create { event: TaskEvent -> onStationsTaskFinished(event) })
        stationsData.value = StateResult.loading()
        task.start()
        stationRequest = task
    }

    private fun onStationsTaskFinished(event: TaskEvent) {
        // The identity check drops results from requests that a later requestStationList call has
        // replaced.
        if (event.task !== stationRequest) return
        parseStationList()
    }

    /**
     * Publishes a translated error if the task failed or the JSON has no station node; otherwise
     * it publishes the parsed stations as success.
     */
    private fun parseStationList() {
        val task = stationRequest ?: return
        if (!task.isSuccess) {
            stationsData.value = StateResult.error(Localizer.translate("Error"))
            return
        }
        val json = task.json
            ?: error("Required value was null.")
        val root = JsonConverter.toJsonObject(json)
        val items = mutableListOf<StationItem>()
        val seen = mutableSetOf<String>()
        // The station node may be an array or a single object; a single object is wrapped into a
        // one-element array so one loop handles both.
        val stationArray = when(val node = JsonHelper.getByPath(root, "station")){
            null -> null
            is JsonArray -> node
            else -> JsonArray(listOf(JsonConverter.toJsonObject(node)))
        }

        if (stationArray == null) {
            stationsData.value = StateResult.error(Localizer.translate("Error"))
            return
        }
        // Entries are deduplicated by id and the first occurrence wins: ids a, b, a give two
        // stations. Entries without an id share the empty-string key, so only the first of them is
        // kept.
        for (index in 0 until stationArray.size) {
            val element = stationArray[index]
            // Each element must be a JSON object, or the cast throws.
            val station = element as JsonObject
            val id = JsonHelper.getString(station, "id") ?: ""
            val key = id
            if (key in seen) continue
            seen.add(key)
            val item = parseStation(station)
            // Stations for which StationInfo.fromJson returns null are dropped, but their id still
            // counts as seen.
            val info = StationInfo.fromJson(station)
            if (info != null) {
                item.setStation(info)
                items.add(item)
            }
        }
        stationsData.value = StateResult.success(items)
        // The request reference is cleared only after a successful parse.
        stationRequest = null
    }

    /**
     * Forwards the pending station as chosen only when the license is now unlimited and that
     * station is still in the loaded list.
     */
    private fun onLicenseUpdated(isUnlimited: Boolean) {
        Log.info("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$isUnlimited")
        if (!isUnlimited) return
        val stations = stationsData.value?.data ?: return
        val stationId = pendingStationId
        val match = stations.firstOrNull { it.getProviderId() == stationId }
        if (match != null) {
            stationChosenCallback?.invoke(createStationArgs(match.getProviderId()))
        }
    }

    /**
     * A pending station combined with a license state that differs from the recorded one triggers
     * onLicenseUpdated; otherwise the current state is recorded. The pending id is cleared either
     * way, so a pending choice is acted on at most once.
     */
    fun checkLicenseChange() {
        val current = licenseManager.isUnlimited
        if (pendingStationId != null && current != wasUnlimited) {
            onLicenseUpdated(current)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        pendingStationId = null
    }

    /**
     * Returns silently when nothing is selected, and serves a cached result without downloading.
     */
    fun requestWeatherForSelected() {
        val station = getSelectedStation() ?: return
        val cached = weatherCache[station.getProviderId()]
        if (cached != null) {
            weatherData.value = StateResult.success(cached)
            return
        }
        // A running download is cancelled before the download for the selected station starts.
        cancelWeatherDownload()
        loadWeather(station)
    }

    /**
     * Requests current weather for the location id in args, tied to this station's id and
     * provider.
     */
    private fun loadWeather(item: StationItem) {
        Log.debug("StationsMapViewModel", "loadWeather: item=$item")
        val stationId = item.getProviderId()
        val provider = item.getStationProviderId()
        val request = WeatherRequest(getLocationId(), "current", provider)
        request.clientItem = "stationsList"
        request.manual = true
        request.stationId = stationId
        val task = yo.lib.mp.model.weather.WeatherDownloadTask(request)
        task.onFinishSignal.add(this.weatherDoneListener)
        // Storing the task marks it as the active download whose result handleWeatherLoaded
        // accepts.
        weatherTask = task
        task.start()
    }

    private fun onWeatherTaskFinished(event: TaskEvent) {
        handleWeatherLoaded(event.task as WeatherDownloadTask)
    }

    /**
     * Listeners are removed before cancelling so the cancelled task cannot publish a result; does
     * nothing when no download is running.
     */
    fun cancelWeatherDownload() {
        val task = weatherTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        weatherTask = null
    }

    private fun handleWeatherLoaded(task: WeatherDownloadTask) {
        Log.info("StationsMapViewModel", "handleLoadTaskFinish: " + task.request.stationId)
        // A null weatherTask means the download was cancelled or already handled, so this result
        // is ignored.
        if (weatherTask == null) return
        weatherTask = null
        if (!task.isSuccess) {
            weatherData.value = StateResult.error(null)
            return
        }
        val json = task.json
            ?: error("Required value was null.")
        // Only the weather object is used; if it is missing, toWeatherInfo still returns a success
        // with no temperature and the unsupported icon.
        val weatherElement = JsonHelper.getObject(JsonConverter.toJsonObject(json), "weather")
        weatherData.value = StateResult.success(this.toWeatherInfo(weatherElement))
    }

    /**
     * With nothing selected this does nothing; otherwise it reports the unmark and passes false to
     * the license callback before clearing the id.
     */
    private fun deselectCurrent() {
        val station = getSelectedStation() ?: return
        stationCallback?.invoke(station, false)
        licenseCallback?.invoke(false)
        selectedId = null
    }

    /**
     * Starts from no temperature and the unsupported icon and replaces both only when weather JSON
     * is present. The icon depends on whether the sun is below the horizon at the location right
     * now.
     */
    private fun toWeatherInfo(weather: JsonObject?): ItemClickHandler {
        val result = ItemClickHandler()
        result.temperature = null
        result.icon = WeatherIcon.UNSUPPORTED
        if (weather != null) {
            momentWeather.readJson(weather)
            result.temperature = WeatherUtil.formatTemperature(momentWeather, false)
            result.icon = iconPicker.pickNativeIconOffset(momentWeather, isNightAtLocation)
            // A zero update time after parsing is logged as an error, but the result is still
            // returned.
            if (momentWeather.updateTime.value == 0L) Log.error("StationsListActivity, updateTime is null")
        }
        return result
    }

    /**
     * Recomputed on every read from the current time and the cached location info.
     */
    val isNightAtLocation: Boolean
        get() {
            val info = getLocationInfo()
            return isNightAt(TimeUtils.now(), info)
        }

    /**
     * Night means the sun's elevation is below zero: an elevation of -3 counts as night, and
     * exactly 0 does not.
     */
    fun isNightAt(moment: Long, locationInfo: LocationInfo): Boolean {
        // The shared calculator is set to the moment first, and the position is then read for that
        // moment.
        daylightCalculator.setTime(moment)
        val position = daylightCalculator.getSunPosition(locationInfo.earthPosition)
        return position.elevation < 0
    }

    private fun getLocationInfo(): LocationInfo {
        return LocationInfoCache.get(getLocationId())
    }

    /**
     * Bundle passed to stationChosenCallback; it holds only the station id.
     */
    private fun createStationArgs(stationId: String?): Container {
        val result = Container()
        result.putString("station_id", stationId)
        return result
    }

    fun getWeatherData(): ObservableValue<StateResult<ItemClickHandler?>?> {
        return weatherData
    }

    fun getStationsData(): ObservableValue<StateResult<List<StationItem>?>?> {
        return stationsData
    }

    /**
     * Must be called before any method that reads the location id or coordinates, because reading
     * an unset lateinit args throws.
     */
    fun setArgs(args: Container) {
        this.args = args
    }

    fun setSelectionListener(listener: ((StationItem) -> Unit)?) {
        selectionListener = listener
    }

    fun setLicenseCallback(value: ((Boolean) -> Unit)?) {
        licenseCallback = value
    }

    fun setStationChosenCallback(value: ((Container) -> Unit)?){
        stationChosenCallback = value
    }

    fun setLicenseRequiredCallback(value: (() -> Unit)?) {
        licenseRequiredCallback = value
    }

    fun setStationCallback(value: ((StationItem, Boolean) -> Unit)?) {
        stationCallback = value
    }

    /**
     * Returns true only when a selection existed and was cleared.
     */
    fun deselectIfSelected(): Boolean {
        getSelectedStation() ?: return false
        deselectCurrent()
        return true
    }

    /**
     * Clears every callback; downloads still running are not cancelled here, and their results
     * only update the observable values.
     */
    override fun onDispose() {
        selectionListener = null
        licenseCallback = null
        stationCallback = null
        licenseRequiredCallback = null
        stationChosenCallback = null
    }

    /**
     * Throws if the args bundle has no location id.
     */
    private fun getLocationId(): String {
        return args.getString("location_id") ?: error("Required value was null.")
    }

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    private val latitude: Double
        get() = args.getDouble("extra_lat")

    private val longitude: Double
        get() = args.getDouble("extra_long")

    companion object {
        // Builds the query from the server script URL, both coordinates, fixed output options, the
        // client id and every server parameter. A parameter with a null value is appended as a
        // bare name, so params a=1 and b=null add &a=1&b.
        fun buildStationListUrl(latitude: Double, longitude: Double): String {
            val server = YoServer
            val url = StringBuilder()
            url.append(server.getServerScriptUrl())
            url.append("?request=station_list")
            url.append("&lat=" + LocationManager.formatEarthCoordinateOrNull(latitude))
            url.append("&lon=" + LocationManager.formatEarthCoordinateOrNull(longitude))
            url.append("&output=json&format=2")
            url.append("&cid=")
            url.append(server.clientId)
            val params = YoServer.params
            for (name in params.keys()) {
                val value = params.get(name)
                if (value != null) {
                    url.append("&")
                    url.append(name)
                    url.append("=")
                    url.append(value)
                } else {
                    url.append("&")
                    url.append(name)
                }
            }
            return url.toString()
        }

        // Produces the bundle setArgs expects, using the same keys that latitude, longitude and
        // getLocationId read.
        fun createStationListArgs(latitude: Double, longitude: Double, locationId: String): Container {
            val result = Container()
            result.putDouble("extra_lat", latitude)
            result.putDouble("extra_long", longitude)
            result.putString("location_id", locationId)
            return result
        }

        // Missing id, name or type become empty strings, and a missing provider becomes metar.
        // Stations of type pws or madis get setStationSelected(false) and all others get true. The
        // simplified id is always the detail text, and it becomes the custom name when it differs
        // from the simplified name.
        fun parseStation(node: JsonObject): StationItem {
            val id = JsonHelper.getString(node, "id") ?: ""
            val rawName = JsonHelper.getString(node, "name") ?: ""
            val type = JsonHelper.getString(node, "type") ?: ""
            val distance = JsonHelper.getFloat(node, "distance")
            val provider = JsonHelper.getString(node, "provider")
            val locked = type == "pws" || type == "madis"
            val latitude = JsonHelper.getDouble(node, "latitude")
            val longitude = JsonHelper.getDouble(node, "longitude")
            val name = StationInfo.simplifyName(rawName)
            val stationItem = StationItem(id, name, provider ?: "metar", null)
            val simplifiedId = StationInfo.simplifyId(id)
            if (name != simplifiedId) stationItem.setCustomName(simplifiedId)
            stationItem.setDetailText(simplifiedId)
            stationItem.setStationSelected(!locked)
            stationItem.setDistanceKm(distance)
            stationItem.setLatitude(latitude)
            stationItem.setLongitude(longitude)
            return stationItem
        }
    }
}

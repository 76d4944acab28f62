/*
 * Loads the weather stations around a location and then fetches current weather for each station
 * on demand, so a list can show each station's temperature, icon and data age. loadStations starts
 * a JSON download, and onStationsLoadFinish turns the result into StationItem entries, with the
 * location's own station first. For each item, requestWeatherIfNeeded leads to loadWeather, then
 * handleWeatherDownload, then applyWeather. pendingLoads and weatherByStation, both keyed by
 * provider id, keep a station from being fetched twice. finishListener is told about each state
 * change and itemListener about each item change. The arguments bundle must hold extraLocationId
 * before construction, because init already reads locationInfo.
 */
package app.weather.settings

import app.services.CrashlyticsFacade
import app.text.StringUtils
import callback.Callback2
import callback.ItemClickListener
import collections.MapUtils
import json.JsonConverter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import state.LoadState
import core.Log
import common.Bundle2
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import util.StringFormatter
import time.TimeUtils
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationListController(private val arguments: Bundle2) {
    companion object {
    }

    /**
     * Called after every change of state (PROGRESS, SUCCESS or ERROR) so the caller can read state
     * and stations again.
     */
    var finishListener: Callback2? = null
    /**
     * Called with a single item after its selection flag or its weather has changed.
     */
    var itemListener: ItemClickListener? = null
    /**
     * Assigned in init and added to each station download, so the task's finish event reaches
     * onStationsLoadFinish.
     */
    private val stationsListener: ObjectEventListener<Any?>
    // When set, weather is only requested while no other weather is loaded or loading.
    private var sequential = false
    val stations = mutableListOf<StationItem>()
    private val weather: MomentWeather = MomentWeather()
    private val iconPicker: WeatherIconPicker = WeatherIconPicker()
    /**
     * Weather downloads still running, keyed by provider id, with an empty string when the id is
     * null; an entry is removed as its result is handled.
     */
    private val pendingLoads: HashMap<String, WeatherDownloadTask> = HashMap()
    /**
     * Weather already applied, keyed by provider id; while a key is present,
     * requestWeatherIfNeeded does not fetch that station again, even after a failed load.
     */
    private val weatherByStation = LinkedHashMap<String?, ItemClickHandler>()
    var selectedStationId: String = ""
        private set
    var state: LoadState = LoadState.DEFAULT
    // When set, a finished station download is replaced by generated test stations.
    private var refreshing = false
    private var selectionChanged = false

    init {
        // Starts with the station that locationInfo currently uses; the list is still empty here,
        // so only selectedStationId changes.
        selectStation(locationInfo.stationInfo?.id ?: "")
        Log.i("StationListController", "init: selectedStationId=" + selectedStationId)
        stationsListener = ObjectEventListener { event: Any? ->
            onStationsLoadFinish(event as TaskEvent)
        }
    }

    private var loadTask: JsonDownloadTask? = null
    /**
     * The error and missing-array paths publish only the location station and report ERROR; a
     * cancelled task publishes nothing and does not notify.
     */
    private fun onStationsLoadFinish(value: TaskEvent) {
        Log.i("StationListController", "onStationsLoadFinish")
        val task = loadTask ?: throw IllegalStateException("Required value was null.")
        val error: RsError? = task.error
        if (this.refreshing) {
            this.fillTestStations()
            return
        }
        this.stations.clear()
        if (error != null) {
            Log.i("StationListController", StringUtils.normalize("onLoadFinish(), error..." + error))
            value.markFinishHandled()
            this.addLocationStation(this.stations)
            this.state = LoadState.ERROR
            this.finishListener?.invoke()
            return
        }
        this.loadTask?.let {
            it.onFinishSignal.remove(this.stationsListener)
            this.loadTask = null
        }
        if (task.isCancelled) {
            return
        }
        val json = task.json ?: throw IllegalStateException("Required value was null.")
        val root = JsonConverter.toJsonObject(json)
        // Ids already seen; a station without an id counts as the empty id, so only the first such
        // station is kept.
        val existing = HashSet<String>()
        val stationsValue = JsonHelper.getByPath(root, "station")
        // A single station may come as an object instead of an array
        val stationsArray = when (stationsValue) {
            is JsonArray -> stationsValue
            null -> null
            else -> JsonArray(listOf(JsonConverter.toJsonObject(stationsValue)))
        }
        if (stationsArray == null) {
            this.addLocationStation(this.stations)
            this.state = LoadState.ERROR
            this.finishListener?.invoke()
            return
        }
        // Built aside and copied into stations only after parsing, with the location station
        // first.
        val localList = mutableListOf<StationItem>()
        this.addLocationStation(localList)
        val id = this.selectedStationId
        // Only the location station can match here, and only when it is the selected one.
        val selectedStationItem: StationItem? = localList.firstOrNull { it.getProviderId() == id }
        var selectedStationInfo: StationInfo? = null
        if (selectedStationItem != null) {
            selectedStationInfo = selectedStationItem.getStation()
        }
        for (i in 0 until stationsArray.size) {
            val element = stationsArray[i]
            val stationObject = element as JsonObject
            var id = JsonHelper.getString(stationObject, "id")
            if (id == null) {
                id = ""
            }
            if (existing.contains(id)) {
                continue
            }
            // The id is recorded before StationInfo parsing, so a later duplicate is skipped even
            // when the first copy failed to parse.
            existing.add(id)
            val item = StationsMapViewModel.Companion.parseStation(stationObject)
            val stationInfo = StationInfo.fromJson(stationObject)
            if (stationInfo == null) {
                continue
            }
            // The downloaded copy of the selected station refreshes the leading item instead of
            // being added twice; for example, with X selected and a reply of [X, Y], the list
            // becomes [X (new info), Y].
            if (selectedStationItem != null && selectedStationInfo != null && selectedStationInfo.id == stationInfo.id) {
                selectedStationItem.setStation(stationInfo)
            } else {
                item.setStation(stationInfo)
                localList.add(item)
            }
        }
        this.stations.addAll(localList)
        Log.i("StationListController", "onStationsLoadFinish: stations " + localList.size)
        this.state = LoadState.SUCCESS
        this.finishListener?.invoke()
    }

    /**
     * Adds nothing when locationInfo has no station; otherwise the item is marked selected and
     * throws if the station has no id.
     */
    private fun addLocationStation(list: MutableList<StationItem>) {
        val info = locationInfo.stationInfo
        if (info != null) {
            // The provider comes from the "current" provider of the location, with "metar" used
            // when that is missing.
            val provider = locationInfo.getProviderId("current") ?: "metar"
            val displayName = info.name
            var summary = info.simpleId
            // The simple id serves as secondary text unless it only repeats the name.
            if (displayName == summary) {
                summary = ""
            }
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val item = StationItem(id, displayName ?: "", provider, info)
            item.setCustomName(summary)
            item.isSelected = true
            // The station-selected flag is set for every station except a personal one (isPws).
            item.setStationSelected(!info.isPws)
            item.setDistanceKm(info.distanceKm)
            list.add(item)
        }
    }

    // Generated stations are built but not published; only the state is reported.
    private fun fillTestStations() {
        val newStations = mutableListOf<StationItem>()
        // Creates ten items, id-1 through id-10.
        for (i in 1 until 11) {
            val id = "id-" + i
            val name = "name-" + i
            val provider = "provider-" + i
            val emptyJson = JsonObject(MapUtils.emptyMap())
            val station = StationInfo.fromJson(emptyJson) ?: throw IllegalStateException("Required value was null.")
            val item = StationItem(id, name, provider, station)
            item.setCustomName("summary-" + i)
            newStations.add(item)
        }
        this.state = LoadState.SUCCESS
        this.finishListener?.invoke()
    }

    fun clearListeners() {
        this.finishListener = null
        this.itemListener = null
    }

    /**
     * NaN when the argument is missing; loadStations treats NaN as having no coordinates.
     */
    private val latitude: Double
        get() = arguments.getDouble("extraLatitudeId", Double.NaN)

    private val locationId: String
        get() {
            val value = arguments.getString("extraLocationId")
            return value ?: throw IllegalStateException("Required value was null.")
        }

    /**
     * Read from the cache on every access, not stored.
     */
    private val locationInfo: LocationInfo
        get() = LocationInfoCache.get(locationId)

    private val longitude: Double
        get() = arguments.getDouble("extraLongitudeId", Double.NaN)

    private val isNight: Boolean
        get() = arguments.getBoolean("extraIsNight", false)

    /**
     * Without coordinates, the result is only the location station and SUCCESS is reported right
     * away, with no download.
     */
    fun loadStations() {
        Log.i("StationListController", "loadStationsAsync")
        // Cancels any previous download before the list is cleared.
        this.loadTask?.cancel()
        this.stations.clear()
        if (latitude.isNaN() || longitude.isNaN()) {
            Log.i("StationListController", "loadStationsAsync: invalid lat and lan")
            this.addLocationStation(this.stations)
            this.state = LoadState.SUCCESS
            this.finishListener?.invoke()
            return
        }
        this.requestStations()
    }

    private fun requestStations() {
        val url = StationsMapViewModel.Companion.buildStationListUrl(latitude, longitude)
        val task = JsonDownloadTask(url)
        task.manual = true
        // The listener is added before start so the finish event is not missed.
        task.onFinishSignal.add(this.stationsListener)
        // PROGRESS is reported before the download starts.
        this.state = LoadState.PROGRESS
        this.finishListener?.invoke()
        task.start()
        this.loadTask = task
    }

    fun requestWeatherIfNeeded(item: StationItem) {
        if (this.weatherByStation.containsKey(item.getProviderId())) {
            return
        }
        if (this.pendingLoads.containsKey(item.getProviderId())) {
            return
        }
        // In sequential mode, a download starts only when nothing has been loaded or is loading,
        // so only the first station requested ever gets weather.
        if (!this.sequential || (this.weatherByStation.isEmpty() && this.pendingLoads.isEmpty())) {
            loadWeather(item)
        }
    }

    private fun loadWeather(item: StationItem) {
        Log.d("StationListController", "loadWeather: item=" + item)
        val value = item.getProviderId()
        // Uses the same key as handleWeatherDownload, which reads request.stationId back as an
        // empty string when it was left unset.
        val providerId = value ?: ""
        if (this.pendingLoads.containsKey(providerId)) {
            return
        }
        val request = WeatherRequest(locationId, "current", item.getStationProviderId())
        request.clientItem = "stationsList"
        request.manual = true
        if (!value.isNullOrEmpty()) {
            request.stationId = value
        }
        val downloadTask = WeatherDownloadTask(request)
        // once lets the listener run a single time, for this task only.
        downloadTask.onFinishSignal.once(object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleWeatherDownload(downloadTask, item)
            }
        })
        // Stored before start, so a second request for the same id made during the download is
        // skipped.
        this.pendingLoads[providerId] = downloadTask
        downloadTask.start()
    }

    private fun handleWeatherDownload(task: WeatherDownloadTask, item: StationItem) {
        val request = task.request
        val key = request.stationId ?: ""
        // Ignores results whose key is no longer pending.
        if (!this.pendingLoads.containsKey(key)) {
            return
        }
        this.pendingLoads.remove(key)
        // With an empty station list the result is ignored, and the station can be requested again.
        if (this.stations.size == 0) {
            return
        }
        if (!task.isSuccess) {
            // A failed load is still applied, with no weather, so the item shows an unsupported
            // icon and no temperature and counts as loaded.
            applyWeather(request.providerId, request.stationId, null)
            itemListener?.invoke(item)
            return
        }
        // A successful task is expected to carry JSON, otherwise this throws.
        val json = task.json ?: throw IllegalStateException("Required value was null.")
        val root = JsonConverter.toJsonObject(json)
        val weatherJson = JsonHelper.getObject(root, "weather")
        applyWeather(request.providerId, request.stationId, weatherJson)
        itemListener?.invoke(item)
    }

    private fun applyWeather(providerId: String?, stationId: String?, weatherJson: JsonObject?) {
        // The station is found by the id it was requested under; a station no longer listed gets
        // nothing.
        val selectedItem = this.stations.firstOrNull { it.getProviderId() == (stationId ?: "") } ?: return
        val clickItem = ItemClickHandler()
        clickItem.temperature = null
        clickItem.icon = WeatherIcon.UNSUPPORTED
        if (weatherJson != null) {
            // One shared MomentWeather instance is filled from each result in turn.
            this.weather.readJson(weatherJson)
            clickItem.temperature = WeatherUtil.formatTemperature(this.weather, false)
            clickItem.icon = this.iconPicker.pickNativeIconOffset(this.weather, isNight)
            val updateTime = this.weather.updateTime.value
            // An update time of zero is reported as an exception; the temperature and icon are
            // still applied, but no age summary or staleness flag is set.
            if (updateTime == 0L) {
                CrashlyticsFacade.recordException(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                val age = TimeUtils.now() - updateTime
                val ageSeconds = age / 1000L
                selectedItem.setSummary(StringFormatter.formatDuration(ageSeconds))
                // TimeUtils.HOUR_MS is one hour. For example, an age of two hours gives a 7200 s
                // summary and counts as stale.
                val isStale = age > TimeUtils.HOUR_MS
                selectedItem.setLoaded(isStale)
            }
        }
        selectedItem.setWeather(clickItem)
        this.weatherByStation[selectedItem.getProviderId()] = clickItem
        val success = weatherJson != null
        Log.d("StationListController", "onWeatherLoaded: " + selectedItem + ", success=" + success)
    }

    // Once the selection has changed, every later call re-marks the selected item.
    fun selectStation(value: String) {
        // Stations are matched by provider id; when no station matches, every item ends up
        // deselected.
        if (value != this.selectedStationId) {
            this.selectionChanged = true
        }
        if (this.selectionChanged) {
            val previous = stations.filter { it.isSelected }
            for (it in previous) {
                it.isSelected = false
                // Each item that is deselected or selected is reported, so the list can redraw it.
                itemListener?.invoke(it)
            }
            val selected = stations.firstOrNull { it.getProviderId() == value }
            if (selected != null) {
                selected.isSelected = true
                itemListener?.invoke(selected)
            }
        }
        selectedStationId = value
    }
}

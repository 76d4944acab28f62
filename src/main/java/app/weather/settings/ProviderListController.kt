/*
 * Builds the selectable list of current-weather providers for one location: a "default" entry
 * followed by WeatherManager.CURRENT_PROVIDERS in order. It keeps at most one item selected and
 * fills each item with a temperature and icon. The constructor runs init, which computes the night
 * flag, provider ids, infos and items and then applies the selection. loadWeatherAsync starts one
 * WeatherLoadTask per provider inside a parallel Task3 group, after first showing any record that
 * is already updated in the cache. Each finished task goes through handleWeatherTask to
 * updateItemWithWeather, which announces the changed item on itemChangedSignal.
 */
package app.weather.settings

import time.TimeUtils

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

import core.DebugFlags
import core.Log

import i18n.Localizer

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.icon.WeatherIcon

import app.geo.PositionCalculator

/**
 * The primary constructor is private, so instances are built only through the secondary
 * constructor, which also runs init.
 */
class ProviderListController private constructor(private var locationInfo: LocationInfo) {

    var selectedProviderId: String = "default"
        private set
    /**
     * Non-null while a load group is running. It is cleared when the group finishes, and
     * loadWeatherAsync requires it to be null.
     */
    private var loadTaskGroup: Task3? = null
    /**
     * Computed once in init from the sun's elevation at the current time. It chooses day or night
     * icons.
     */
    private var isNight = false
    /**
     * Index-aligned with providerInfos and items, with "default" always at index 0.
     */
    private var providerIds: List<String> = emptyList()

    var items: List<ProviderItem> = emptyList()
        private set

    @JvmField
    var itemChangedSignal = MotionSignal<ProviderItem>()
    private val iconPicker = WeatherIconPicker()

    /**
     * Keyed by provider id. Results for the location's default provider are also stored under
     * "default".
     */
    private var weatherByProvider: MutableMap<String, ItemClickHandler> = LinkedHashMap()
    private val sunCalc by lazy { createSunCalc() }
    private var providerInfos = listOf<ProviderInfo>()

    private var defaultProviderId: String? = null
    /**
     * The listeners are kept in fields so that the same instances can later be removed from the
     * signals they were added to.
     */
    private val onProvidersFinished: (TaskEvent) -> Unit = { onProvidersTaskDone(it) }
    private val weatherTaskFinishListener: (TaskEvent) -> Unit = { onWeatherTaskDone(it) }

    /**
     * init runs before defaultProviderId is resolved, so the default id is null while the first
     * items are built.
     */
    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(locationInfo) {
        init(selectedProviderId)
        val cityId = locationManager.resolveCityIdOrNull(locationInfo.id)
        defaultProviderId = locationManager.resolveDefaultProviderId(
                cityId, "current")
        Log.info("CurrentWeatherProviderListController",
                "init: default=" + defaultProviderId + ", selected=" + selectedProviderId)
    }

    /**
     * Runs only in debug builds and throws IllegalStateException if two or more items are
     * selected.
     */
    private fun checkSingleSelection() {
        if (DebugFlags.isDebug) {
            val selectedItems = items.filter { it.isSelected }
            check(selectedItems.size < 2)
        }
    }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private fun handleWeatherTask(task: TaskEvent) {
        // The cast assumes only WeatherLoadTask finish events reach this listener.
        val loadTask = task.task as WeatherLoadTask
        // Detaches the listener from the finished task so each task reports only once.
        loadTask.onFinishSignal.remove(weatherTaskFinishListener)
        val request = loadTask.request
        val cache = WeatherManager.getCache()
        // A failed task gives a null record, which shows as no temperature and the UNSUPPORTED
        // icon.
        val record = if (loadTask.isSuccess) cache.getRecord(request, false) else null
        updateItemWithWeather(request.providerId, record)
    }

    private fun onWeatherTaskDone(event: TaskEvent) {
        handleWeatherTask(event)
    }

    private fun onProvidersTaskDone(event: TaskEvent) {
        Log.info("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val task = loadTaskGroup
        if (task != null) {
            // Drops the group's finish listeners and clears the field so that loadWeatherAsync can
            // run again.
            task.onFinishSignal.removeAll()
            this.loadTaskGroup = null
        }
    }

    private fun createSunCalc(): PositionCalculator = PositionCalculator()

    private fun updateItemWithWeather(providerId: String?, record: WeatherCacheRecord?) {
        // A request without a provider id stands for the "default" entry.
        val requestedProviderId = providerId ?: "default"
        // An unknown id falls back to index 0. Example: with ids ["default","a","b"], "b" maps to
        // 2 and "x" gives -1, which becomes 0.
        val index = providerIds.indexOf(requestedProviderId).let {
            if (it == -1) 0 else it
        }
        val info = providerInfos[index]

        // A new handler is built on every update. Unless a loaded record is found, it keeps a null
        // temperature and the UNSUPPORTED icon.
        val station = ItemClickHandler()
        station.temperature = null
        station.icon = WeatherIcon.UNSUPPORTED
        if (record != null && record.isWeatherLoaded) {
            val currentRecord = record as CurrentWeatherRecord
            val weather = currentRecord.weather
            station.temperature = WeatherUtil.formatTemperature(weather, false, false)
            station.icon = iconPicker.pickNativeIconOffset(weather, isNight)
            // For the default entry only, the message becomes the name of the provider that the
            // location's server info names for "current". Nothing changes if the location is not
            // cached or names no provider.
            if (requestedProviderId == "default") {
                val info2 = LocationInfoCache.getOrNull(currentRecord.locationId)
                if (info2 != null) {
                    val serverInfo = info2.serverInfo
                    val providerId2 = serverInfo.getProviderId("current")
                    if (providerId2 != null) {
                        info.message = WeatherManager.getProviderName("current", serverInfo.getProviderId("current"))
                    }
                }
            }
        }
        val itemId = info.id
        weatherByProvider[itemId] = station
        // Compares the raw, possibly null, provider id, so results are mirrored under "default"
        // only when the request named the default provider explicitly.
        if (this.defaultProviderId == providerId) {
            weatherByProvider["default"] = station
        }
        Log.debug("CurrentWeatherProviderListController", "updateItemWithWeather: $requestedProviderId, w=$station")
        // Only an item whose provider id equals the requested id is updated and announced. If none
        // matches, nothing is dispatched.
        val item = items.firstOrNull { it.getProviderId() == requestedProviderId }
        item?.setCustomName(info.message)
        item?.setWeather(station)
        if (item != null) {
            itemChangedSignal!!.dispatch(item)
        }
    }

    fun dispose() {
        itemChangedSignal!!.removeAll()
    }

    /**
     * Rebuilds every item from scratch, so earlier selection and weather on old items are lost.
     * selectProvider then re-applies the selection.
     */
    fun init(selectedProviderId: String) {
        isNight = isNight(TimeUtils.getCurrentTime(), locationInfo)
        providerIds = getProviderIds()
        this.providerInfos = createProviderInfos()
        weatherByProvider = HashMap()
        val items = ArrayList<ProviderItem>()
        repeat(providerInfos.size) {
            val info = providerInfos[it]
            val item = ProviderItem(info.id, info.name, info.message?.toString())
            items.add(item)
            val key = info.id
            if (weatherByProvider.containsKey(key)) {
                item.setWeather(weatherByProvider[key]!!)
            }
        }
        this.items = items
        selectProvider(selectedProviderId)
        Log.info("CurrentWeatherProviderListController", "init: items count=" + items.size)
    }

    fun isNight(time: Long, locationInfo: LocationInfo): Boolean {
        sunCalc.setTime(time)
        // Night means the sun is below the horizon (negative elevation) at the location's earth
        // position.
        return sunCalc.getSunPosition(locationInfo.earthPosition).elevation < 0.0
    }

    fun loadWeatherAsync() {
        Log.info("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws IllegalStateException if the previous group has not finished yet.
        check(this.loadTaskGroup == null)
        val group = Task3()
        loadTaskGroup = group
        providerIds.forEach { providerId ->
            val locationId = locationManager.resolveId(locationInfo.id)
            // Throws if the location id cannot be resolved, before any task for this provider is
            // added.
            checkNotNull(locationId)
            // Both "default" and an empty id are sent as a null provider.
            val provider = if (providerId == "default" || providerId == "") null else providerId
            val request = WeatherRequest(locationId, "current", provider)
            val record = WeatherManager.getCache().getRecord(request, false)
            // Shows a cached record right away if it is already updated, before the network load
            // for the same request finishes.
            if (record != null && record.isUpdated) {
                updateItemWithWeather(request.providerId, record)
            }

            request.manual = true
            request.clientItem = "currentProviders"
            val weatherTask = WeatherLoadTask(request)
            weatherTask.onFinishSignal.add(weatherTaskFinishListener)
            Log.debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=${selectedProviderId}")
            // All tasks run in parallel. The group's finish listener fires after all of them are
            // done.
            group.add(weatherTask, true, "parallel")
        }
        group.onFinishSignal.add(onProvidersFinished)
        group.start()
    }

    /**
     * If the target is already selected, the method returns at once. Otherwise it deselects the
     * current item and then selects the target, dispatching a change for each. An unknown id
     * leaves nothing selected but is still stored in selectedProviderId.
     */
    fun selectProvider(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId
        var item = items.firstOrNull { it.getProviderId() == selectedProviderId }
        if (item != null && item.isSelected) {
            checkSingleSelection()
            return
        }
        item = items.firstOrNull { it.isSelected }
        if (item != null) {
            item.isSelected = false
            itemChangedSignal.dispatch(item)
        }
        item = items.firstOrNull { it.getProviderId() == selectedProviderId }
        if (item != null) {
            item.isSelected = true
            itemChangedSignal!!.dispatch(item)
        }
        checkSingleSelection()
    }

    companion object ProviderListCompanion {

        @JvmStatic
        fun createProviderInfos(): List<ProviderInfo> {
            val providerIds = getProviderIds()
            val infos = ArrayList<ProviderInfo>(providerIds.size)
            repeat(providerIds.size) {
                val providerId = providerIds[it]
                var name = WeatherManager.getProviderName(providerId)
                if (name == null) {
                    name = ""
                }
                val info = ProviderInfo()
                if (providerId == "foreca-nowcasting") {
                    info.message = "By Foreca"
                }
                info.id = providerId
                info.name = name
                if (it == 0) {
                    info.name = Localizer.get("Default")
                }
                infos.add(info)
            }
            return infos
        }

        /**
         * Always returns CURRENT_PROVIDERS with "default" placed first, so the size is the array
         * size plus one.
         */
        fun getProviderIds(): List<String> {
            val array: Array<String> = WeatherManager.CURRENT_PROVIDERS
            val providerIds = ArrayList<String>()
            providerIds.add("default")
            providerIds.addAll(listOf(*array))
            return providerIds
        }
    }
}

/*
 * Tracks one WeatherLoadTask per location id and runs these tasks inside a shared ThrottledTask
 * group, dispatching the id on changedSignal when a still-tracked task finishes. loadWeather
 * registers the task in loadTasks and starts a new group only when none is running; the group
 * clears loadTask when it finishes, so the next load builds a new group. Queries read the weather
 * cache through the location manager's "current" request, and getWeatherSnapshot picks a day or
 * night icon from the sun's elevation. Work is expected on the main thread: most public methods
 * assert it, and pruneFinishedLoads does so through hasLoadError for finished tasks.
 */
package app.weather

import astro.SunMoonStateComputer
import core.DebugFlags
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThrottledTask
import util.assertMainThread
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Loads current weather for locations and dispatches the location id when it changes.
 */
class WeatherLoadController {
    /**
     * The presence of an id here marks it as tracked: notifyLocationChanged, isLoading and
     * hasLoadError all key off it, and cancelLoad or pruning removes it.
     */
    private val loadTasks = HashMap<String, WeatherLoadTask>()
    /**
     * The group currently running; it becomes null once that group finishes, so loadWeather then
     * starts a fresh group.
     */
    private var loadTask: ThrottledTask? = null
    private val changed = MotionSignal<String>()
    /**
     * Created on first use and shared; isNight resets its time on every call.
     */
    private val sunCalculatorHolder = lazy { newSunCalculator() }
    private val sunCalculator get() = sunCalculatorHolder.value

    private val iconPicker = WeatherIconPicker()
    /**
     * (location id)
     */
    val changedSignal get() = changed

    private fun getLocationManager() = YoModel.locationManager

    private fun findCacheRecord(locationId: String): WeatherCacheRecord? {
        val request = getLocationManager().createWeatherRequest(locationId, "current")
        return WeatherManager.getCache().getRecord(request, false)
    }

    private fun isNight(moment: Long, location: LocationInfo): Boolean {
        val sunCalculator = sunCalculator
        sunCalculator.setTime(moment)
        val sunInfo = sunCalculator.getSunPosition(location.earthPosition)
        // Night means the sun is below the horizon, that is, its elevation is negative.
        return sunInfo.elevation < 0
    }

    private fun onTaskGroupFinished(e: Event) {
        assertMainThread()
        loadTask = null
    }

    private fun onLoadTaskFinished(e: Event) {
        if (e !is TaskEvent) throw IllegalStateException("Check failed.")
        val load = e.task ?: throw IllegalStateException("Required value was null.")
        notifyLocationChanged(load as WeatherLoadTask)
    }

    private fun notifyLocationChanged(task: WeatherLoadTask) {
        assertMainThread()
        val locationId = task.request.locationId
        // Skips tasks whose id has been cancelled or pruned in the meantime.
        if (loadTasks.containsKey(locationId)) {
            changed.dispatch(locationId)
        }
    }

    private fun newSunCalculator(): SunMoonStateComputer = SunMoonStateComputer()

    /**
     * Kept as fields so the same function instances can later be removed from the signals.
     */
    private val clearTaskListener = { e: Event ->
        this.onTaskGroupFinished(e)
    }

    private val loadFinishedListener = { e: Event ->
        this.onLoadTaskFinished(e)
    }

    /**
     * Removes this controller's listeners and forgets all tasks, so no change is dispatched after
     * disposal.
     */
    fun dispose() {
        changed.removeAll()
        for ((_, task) in loadTasks) task.onFinishSignal.remove(loadFinishedListener)
        loadTasks.clear()
        val loadTask = loadTask
        if (loadTask != null) {
            loadTask.onFinishSignal.remove(clearTaskListener)
            this.loadTask = null
        }
    }

    /**
     * Get weather snapshot
     * @return null if the weather is not loaded or the location info is missing
     */
    fun getWeatherSnapshot(locationId: String): WeatherSnapshot? {
        assertMainThread()
        // Returns null when there is no cache record, when the record is not loaded yet, or when
        // LocationInfoCache has no info for the id; the cast relies on "current" requests
        // producing CurrentWeatherRecord entries.
        val cacheRecord = findCacheRecord(locationId) ?: return null
        if (!cacheRecord.isWeatherLoaded) return null
        val cacheWeatherRecord = cacheRecord as CurrentWeatherRecord
        val weather = cacheWeatherRecord.weather
        val temperature = WeatherUtil.formatTemperature(weather, false)
        val info = LocationInfoCache.getOrNull(locationId) ?: return null
        val isNight = isNight(TimeUtils.currentTime(), info)
        val iconIndex = iconPicker.pickNativeIconOffset(weather, isNight)
        return WeatherSnapshot(temperature, iconIndex, cacheWeatherRecord.isUpdated)
    }

    fun hasLoadError(locationId: String): Boolean {
        assertMainThread()
        // Untracked ids report no error, and a tracked task that finished unsuccessfully reports
        // one; otherwise the cache decides, so an existing but unloaded record also counts as an
        // error while its load is still running.
        val loadTask = loadTasks[locationId]?: return false
        if (loadTask.isFinished && !loadTask.isSuccess) return true
        val record = findCacheRecord(locationId) ?: return false
        return record.error != null || !record.isWeatherLoaded
    }

    fun isLoading(locationId: String): Boolean {
        assertMainThread()
        val loadTask = loadTasks[locationId]?: return false
        return !loadTask.isFinished
    }

    fun loadWeather(locationId: String) {
        assertMainThread()
        // Duplicate loads throw in debug builds and are silently ignored otherwise.
        if (DebugFlags.isDebug) {
            if (loadTasks.containsKey(locationId)) {
                throw IllegalStateException("Already loaded")
            }
        }
        if (loadTasks.containsKey(locationId)) return
        Log.debug("WeatherLoadController", "loadWeather: $locationId")
        val request = getLocationManager().createWeatherRequest(locationId, "current")
        request.manual = true
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.add(loadFinishedListener)
        loadTasks[locationId] = task

        // Reuses the running group when there is one; only a group that has not started yet gets
        // the once-only finish listener that clears loadTask, and is then started.
        val group = loadTask ?: ThrottledTask(3).apply {name = "LocationSearch.WeatherLoadTask"}
        group.add(task)
        if (!group.isStarted) {
            group.onFinishSignal.addOnce(clearTaskListener)
            loadTask = group
            group.start()
        }
    }

    fun cancelLoad(locationId: String) {
        assertMainThread()
        val task = loadTasks[locationId] ?: return
        // The task is only detached from this controller; it stays in the group and may still
        // finish.
        task.onFinishSignal.remove(loadFinishedListener)
        loadTasks.remove(locationId)
    }

    fun pruneFinishedLoads() {
        // Uses an explicit iterator so entries can be removed during the loop. Unfinished tasks
        // stay; finished tasks are dropped on error, kept when their cache record is updated, and
        // dropped otherwise.
        val it = loadTasks.iterator()
        while (it.hasNext()) {
            val (locationId, loadTask) = it.next()
            if (!loadTask.isFinished) continue
            if (hasLoadError(locationId)) {
                it.remove()
                continue
            }
            val cacheRecord = findCacheRecord(locationId)
            if (cacheRecord != null && cacheRecord.isUpdated) continue
            it.remove()
        }
    }
}

/*
 * Keeps one location's current weather in step with the shared weather cache and tells listeners
 * when it changes. A change of main id, provider, download delay or global provider builds a new
 * WeatherRequest, hands it to the WeatherUpdater and starts a CacheRecordTask. That task reads a
 * record from the cache, or a transient record for a geolocation, and its finish callback copies
 * the record into weather on the location's thread and re-arms the expiration timer.
 * WeatherManager listeners reload the record when the cache changes and pass on new load tasks for
 * the selected provider, until dispose detaches them.
 */
package yo.lib.mp.model.location.weather

import app.services.CrashlyticsFacade
import app.time.GuideTimer
import time.TimeUtils
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

/**
 * Work is split between the main thread (requests, cache tasks, WeatherManager listeners) and
 * location.threadController (weather state, expiration), and most methods check that they run on
 * the expected one.
 */
class CurrentWeather(private val location: Location) {
    @JvmField
    var onChange = MotionSignal<Event>()
    @JvmField
    var onNewTask = MotionSignal<Event>()
    @JvmField
    var weather = MomentWeather()
    var weatherLink = WeatherLink()
        private set
    /**
     * Taken from the cache record's download time in mainCacheRecordReady; stays 0 until a record
     * has arrived.
     */
    @JvmField
    var downloadGmt = 0L
    /**
     * Read by the next CacheRecordTask when it starts, which then replaces the cache record with
     * one parsed from this JSON; setting it also flags the whole location delta as changed.
     */
    var debugJson: JsonObject? = null
        get() = field
        set(value) {
            field = value
            location.delta.all = true
        }
    private var downloadDelay: Long = 0

    /**
     * Does nothing while the location has no main id, because createRequest would throw; the delay
     * is then not stored either, so repeating the same value later still applies it.
     */
    fun setDownloadDelay(downloadDelay: Long) {
        if (this.downloadDelay == downloadDelay) return
        if (location.mainId == null) return
        this.downloadDelay = downloadDelay
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    private var cacheLoadTask: CacheRecordTask? = null
    private val threadController = location.threadController

    private var mainProviderId: String? = null

    /**
     * Main thread only; a changed provider reloads the cache record and gives the updater a new
     * request, both built from the new id.
     */
    fun setMainProviderId(mainProviderId: String?) {
        Platform.mainThreadController().checkThread()
        if (this.mainProviderId == mainProviderId) return
        this.mainProviderId = mainProviderId
        loadCacheRecord()
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    var lastResponseProviderId: String? = null
        get() = field
        private set

    /**
     * Runs on the main thread when a cache task ends; a task that is not successful leaves weather
     * untouched, while a successful one passes its record, possibly null, on.
     */
    private val onCacheRecordLoadFinish = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            Platform.mainThreadController().checkThread()
            cacheLoadTask = null
            val task = event.task as CacheRecordTask
            if (!task.isSuccess) return
            mainCacheRecordReady(task.currentRecord)
        }
    }

    private var isDisposed = false

    /**
     * Selects the 8-hour rather than the 3-hour expiration age in updateExpired; personal weather
     * stations use 4800 s either way.
     */
    @JvmField
    var presentationSafeExpirationAge: Boolean = false

    val autoUpdater: WeatherUpdater

    /**
     * Location thread only; the updater is told only about real changes.
     */
    var isAutoUpdate = false
        get() = field
        set(value) {
            threadController.checkThread()
            if (field == value) return
            field = value
            autoUpdater.setEnabled(value)
        }

    /**
     * The property already yields a JVM setter named setAutoUpdate, so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("changeAutoUpdate")
    fun setAutoUpdate(value: Boolean) {
        isAutoUpdate = value
    }

    /**
     * Reads and writes are checked against the location thread, and "change" is dispatched only on
     * an actual transition.
     */
    var isExpired = false
        get() {
            threadController.checkThread()
            return field
        }
        set(value) {
            threadController.checkThread()
            if (field == value) return
            field = value
            val e = Event("change", Any())
            onChange.dispatch(e)
        }
    /**
     * updateExpired sets the delay and repeat count itself before each start.
     */
    private val expirationTimer = GuideTimer(1000, 1)

    private val tickExpired = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            isExpired = true
        }
    }

    private val onWeatherLoadTaskLaunch = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            weatherLoadTaskLaunch(value)
        }
    }

    private val onWeatherChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            weatherChange(value)
        }
    }

    private val onWeatherManagerChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            globalProviderChange()
        }
    }


    /**
     * The WeatherManager listeners are added in a post, so they are registered only once the main
     * thread runs that block after construction.
     */
    init {
        expirationTimer.onTick.add(tickExpired)
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/${location.name}"
        Platform.mainThreadController().post {
            WeatherManager.onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.add(onWeatherChange)
            WeatherManager.onChange.add(onWeatherManagerChange)
        }
    }

    /**
     * Throws IllegalStateException when the location has no main id, which is why most callers
     * check mainId first; the request carries the current provider id and download delay.
     */
    fun createRequest(): WeatherRequest {
        Platform.mainThreadController().checkThread()
        val mainId = location.mainId ?: throw IllegalStateException("locationId is null")
        val request = location.locationManager.createWeatherRequest(mainId, "current", mainProviderId)
        request.downloadDelay = downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    /**
     * Main thread only; reloads the cache record, starts or reuses a load task that is not manual
     * and keeps the server cache, then updates the updater.
     */
    private fun globalProviderChange() {
        Platform.mainThreadController().checkThread()
        if (location.mainId == null) return
        val request = createRequest()
        loadCacheRecord()
        loadWeatherTask(false, -1L, false)
        autoUpdater.setRequest(request)
    }

    /**
     * The timer and updater stop at once on the location thread; cancelling the cache task and
     * removing listeners are posted to the main thread, which owns them. A result arriving in
     * between is dropped by the isDisposed checks.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.stop()
        expirationTimer.onTick.remove(tickExpired)
        autoUpdater.dispose()
        Platform.mainThreadController().post {
            this.cacheLoadTask?.cancel()
            this.cacheLoadTask = null
            WeatherManager.onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.remove(onWeatherChange)
            WeatherManager.onChange.remove(onWeatherManagerChange)
        }
    }

    fun getUpdateTime() = weather.updateTime.value

    fun have(): Boolean {
        return weather.have
    }

    /**
     * Create a request, apply localCacheExpiresMs and ignoreServerCache, reuse a running task or create a new one and start it
     */
    fun loadWeatherTask(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        Platform.mainThreadController().checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        // If WeatherManager already runs a task for the same location, "current" and provider,
        // that task is returned, and the manual and cache flags set above are not applied to it.
        val find = WeatherManager.findWeatherTask(request.locationId, "current", request.providerId)
        if (find != null) return find
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    private fun loadCacheRecord() {
        loadCacheRecordTask().start()
    }

    fun loadCacheRecordTask(): Task2 {
        return loadCacheRecordTask(createRequest())
    }

    /**
     * The new task becomes cacheLoadTask right away, but the previous task is cancelled only when
     * the new one starts, so a built-but-unstarted task leaves the running one alone.
     */
    private fun loadCacheRecordTask(request: WeatherRequest): Task2 {
        Platform.mainThreadController().checkThread()
        val previousTask = this.cacheLoadTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onCacheRecordLoadFinish
        // once the new task starts, the previous one is no longer needed
        task.onStartSignal.add {
            Platform.mainThreadController().checkThread()
            location.weather.cacheLoadStart(task)
            if (previousTask != null && previousTask.isRunning) {
                previousTask.cancel()
            }
        }
        this.cacheLoadTask = task
        return task
    }

    /**
     * The alert report goes on at once on the main thread; weather content is applied on the
     * location thread and skipped if disposed meanwhile. A null record clears weather but keeps
     * downloadGmt, weatherLink and the expiration state, and "change" is dispatched in both cases.
     */
    private fun mainCacheRecordReady(record: CurrentWeatherRecord?) {
        location.weather.mainAlertReportReady(record?.alertReport)
        threadController.post {
            if (isDisposed) return@post
            if (record == null) {
                weather.clear()
            } else {
                val weather = record.weather
                lastResponseProviderId = weather.providerId
                this.weather.setContent(weather)
                val error = record.error
                if (error != null) {
                    this.weather.setError(error)
                }
                this.weather.apply()
                weatherLink = record.weather.link
                downloadGmt = record.downloadTimeAsDate
                updateExpired()
            }
            Log.i("CurrentWeather.mainCacheRecordReady(), weather updated, location=${location.info?.id}")
            onChange.dispatch(Event("change", Any()))
        }
    }

    /**
     * Example with the default age: an update 1 hour old gives deltaSec 3600, dtMs (10800 − 3600)
     * × 1000 = 7,200,000, and the timer fires after 7,201,000 ms. An update 4 hours old gives a
     * negative dtMs and expires at once. An undefined or future time leaves it unexpired with no
     * timer.
     */
    private fun updateExpired() {
        threadController.checkThread()
        isExpired = false
        expirationTimer.stop()
        val time = weather.updateTime.value
        if (TimeUtils.isUndefined(time)) return
        val deltaSec = ((TimeUtils.now() - time) / 1000f).toLong()
        if (deltaSec < 0) return
        val defaultRepairSpan = if (this.presentationSafeExpirationAge) PRESENTATION_SAFE_EXPIRATION_AGE_SEC else DEFAULT_EXPIRATION_AGE_SEC
        val isPws = location.info?.stationInfo?.isPws ?: false
        val repairSpanSec = if (isPws) PWS_EXPIRATION_AGE_SEC else defaultRepairSpan

        val dtMs = ((repairSpanSec - deltaSec) * 1000)
        if (dtMs < 0) {
            this.isExpired = true
            return
        }
        // The extra second makes the tick land after the age has fully passed.
        expirationTimer.setDelay(dtMs + 1000)
        expirationTimer.setRepeatCount(1)
        expirationTimer.start()
    }

    private fun weatherChange(e: Event) {
        Platform.mainThreadController().checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        // The cast expects the cache's onWeatherChange to carry only WeatherChangeEvent values.
        e as WeatherCache.WeatherChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        // Only cache changes for the resolved main id's "current" request trigger a reload.
        if (!locationId.equals(location.mainResolvedId) || requestId != "current") return
        loadCacheRecord()
    }

    /**
     * Compares against the unresolved main id and the provider the location manager has selected
     * for "current"; matching tasks are passed on wrapped in a new NewTaskEvent.
     */
    private fun weatherLoadTaskLaunch(e: Event) {
        Platform.mainThreadController().checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        e as NewTaskEvent
        val t = e.task as WeatherLoadTask
        val request = t.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        // we throw task above only if its provider is selected in location manager
        val locationManager = location.locationManager
        val mainId = location.mainInfo?.id
        if (!locationId.equals(mainId) || requestId != "current" || providerId != locationManager.findSelectedProviderId(mainId, "current")) return
        val te = NewTaskEvent(t)
        onNewTask.dispatch(te)
    }

    /**
     * Unlike globalProviderChange there is no mainId guard here, so createRequest throws when the
     * location has none.
     */
    fun locationChange() {
        val mainInfo = location.mainInfo
        Log.i("CurrentWeather.locationChange(), name=${ mainInfo?.formatTitle() }")
        Platform.mainThreadController().checkThread()
        val request = createRequest()
        loadCacheRecord()
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        var sb = StringBuilder()
        sb.append("provider=")
        sb.append(lastResponseProviderId)
        sb.append("\n")
        sb.append("expired=")
        sb.append(isExpired)
        sb.append("\n")
        sb.append(weather.toString())
        return sb.toString()
    }

    /**
     * Its init runs on the main thread and stores the location's manager, resolved id, client item
     * and geolocation flag, so later callbacks use the values present at creation; it throws
     * NullPointerException when no resolved main id exists.
     */
    private class CacheRecordTask(private val host: CurrentWeather, val request: WeatherRequest) : Task2() {

        private val locationManager: LocationManager
        private val resolvedId: String
        private val clientItem: String
        private val isGeoLocation: Boolean

        var currentRecord: CurrentWeatherRecord? = null
        private var debugJson: JsonObject? = null

        init {
            Platform.mainThreadController().checkThread()
            val location = host.location
            locationManager = location.locationManager
            resolvedId = location.mainResolvedId ?: throw NullPointerException("location.mainId is null")
            clientItem = location.clientItem
            isGeoLocation = location.isMainGeoLocation
        }

        /**
         * Order matters: the debug JSON substitution comes first, then cancellation, host disposal
         * and location disposal (which ends with an error). A record that is not a
         * CurrentWeatherRecord is reported to Crashlytics and the task finishes with currentRecord
         * left null; otherwise a clone is stored instead of the cached instance.
         */
        fun mainRecordReady(value: WeatherCacheRecord?) {
            Platform.mainThreadController().checkThread()
            var record = value
            var debugJson = debugJson
            if (debugJson != null) {
                record = CurrentWeatherRecord(resolvedId, "current", "metar")
                record.readWeatherJson(debugJson)
            }

            if (isCancelled) return

            if (host.isDisposed) return

            if (host.location.isDisposed) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }

            if (record != null) {
                if (record is CurrentWeatherRecord) {
                    this.currentRecord = record.clone() as CurrentWeatherRecord
                } else {
                    CrashlyticsFacade.setString("record", record.toString())
                    CrashlyticsFacade.recordException(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
            }
            done()
        }

        /**
         * A geolocation first asks for the best transient record and falls back to the cache
         * request only when none exists; other locations go straight to the cache.
         */
        override fun doStart() {
            Platform.mainThreadController().checkThread()
            debugJson = host.debugJson
            var cache = WeatherManager.getCache()
            if(isGeoLocation) {
                locationManager.findBestTransientWeatherRecord("current", object : WeatherCacheRecord.Callback {
                    override fun run(value: WeatherCacheRecord?) {
                        if (value != null) {
                            mainRecordReady(value)
                        } else {
                            cache.asyncRequestRecord(request, OnRecordReady())
                        }
                    }
                })
            } else  {
                cache.asyncRequestRecord(request, OnRecordReady())
            }
        }

        private inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(value: WeatherCacheRecord?) {
                Platform.mainThreadController().checkThread()
                mainRecordReady(value)
            }
        }
    }

    companion object {
        /**
         * In seconds: 3 h is 10800, 8 h is 28800, and the station age 4800 is 80 minutes.
         */
        private const val DEFAULT_EXPIRATION_AGE_SEC = (3 * 3600).toLong()
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = (8 * 3600).toLong()
        private const val PWS_EXPIRATION_AGE_SEC = 4800L
    }
}

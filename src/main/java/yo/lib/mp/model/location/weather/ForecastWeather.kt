/*
 * Keeps one location's forecast, built from a cached long-term forecast record and, for some
 * providers, a nowcasting record merged in front of it. Main-thread events (a new weather
 * download, a cache change, a global provider change) or locationChange start a CacheRecordsTask.
 * That task fetches the long-term record and, when the provider ids call for it, the nowcasting
 * record. On success, cacheRecordsReady is posted to the location's thread, where it resets state,
 * reads the long-term record, merges nowcasting, builds an hour grid and dispatches onChange.
 * Lookups by GMT try the fixed 15-minute nowcasting steps first and then the hour grid. An
 * expiration timer marks the data expired once the long-term update is older than
 * EXPIRATION_AGE_SEC.
 */
package yo.lib.mp.model.location.weather

import app.services.CrashlyticsFacade
import i18n.Localizer
import kotlinx.serialization.json.JsonObject
import core.DebugFlags
import core.Log
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.time.GuideTimer
import time.TimeRange
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.util.findForecastIntervalsFor
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.abs
import kotlin.math.floor

/**
 * Listeners on WeatherManager are registered in a post to the main thread, so events reach this
 * object only after that post runs; dispose removes them the same way.
 */
class ForecastWeather(private val location: Location) {
    /**
     * Taken from the location; the data getters assert that they are called on this controller's
     * thread, not the main thread.
     */
    private val threadController: ThreadController
    /**
     * Its request is replaced through threadController.post whenever the provider, the download
     * delay or the location changes.
     */
    val autoUpdater: WeatherUpdater
        get() {
            threadController.assertThread()
            return field
        }
    /**
     * One-shot timer; updateExpired sets its delay and starts it, and its tick marks the forecast
     * expired.
     */
    private val expirationTimer: GuideTimer

    /**
     * Keeps the nowcasting that CacheRecordsTask merges in front of the forecast downloaded.
     */
    private val nowcastingUpdater = WeatherUpdater(location)
    /**
     * Span of the long-term part. When an overlapping interval is trimmed, readNowcasting moves
     * its start to the nowcasting end, and findFpIndexInHourGrid floors that start to a whole hour
     * to use as the grid origin.
     */
    var longTermGmtRange: TimeRange? = null
        private set
    /**
     * Span of the merged nowcasting intervals; null when there are none, which makes
     * findForecastPointIndexForGmt skip the nowcasting lookup.
     */
    private var nowcastingGmtRange: TimeRange? = null
    /**
     * One entry per hour of the long-term part, each holding the index of the interval in
     * forecastIntervals that covers that hour.
     */
    private var hourGrid: MutableList<Long>? = null
    private var isExpired = false
    /**
     * Zero means no update time is known; updateExpired then leaves the forecast unexpired and
     * starts no timer.
     */
    private var longtermUpdateTime: Long = 0
    /**
     * Passed to every forecast request; null is allowed and handed to createWeatherRequest as is.
     */
    private var mainProviderId: String? = null
    private var isAutoUpdate = false
    @JvmField
    var downloadLongtermGmt: Long = 0
    /**
     * Copied into every request built by createRequest.
     */
    private var downloadDelay: Long = 0
    private var weatherLink = WeatherLink()
    /**
     * Scratch number reused by each findTemperatureForGmt call, so its value only lasts until the
     * next call.
     */
    private val tempYoNumber = YoNumber()
    @JvmField
    var onChange = MotionSignal<Event>()
    @JvmField
    var onNewTask = MotionSignal<Event>()
    @JvmField
    var error: RsError? = null
    /**
     * When set, CacheRecordsTask replaces the long-term record with one parsed from this JSON, and
     * cacheRecordsReady skips nowcasting.
     */
    private var debugJson: JsonObject? = null
    /**
     * Latest task created by loadCacheRecordsTask; it is read and written only on the main thread
     * and cleared by the finish callback.
     */
    private var cacheLoadTask: CacheRecordsTask? = null
    /**
     * Index of the last nowcasting interval in forecastIntervals, or -1 when none was merged;
     * buildHourGrid starts right after it.
     */
    private var nowcastingEndIndex = 0
    /**
     * Posted work can run after dispose, so the main-thread listeners and the posted
     * cacheRecordsReady check this flag first.
     */
    private var isDisposed = false

    private val tickExpired = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            setExpired(true)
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

    private val onGlobalProviderChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            globalProviderChange()
        }
    }

    /**
     * Both updaters use the location's thread controller; the listener registration is deferred to
     * the main thread, where WeatherManager's signals are dispatched.
     */
    init {
        threadController = location.threadController
        autoUpdater = WeatherUpdater(location)
        // The delay and repeat count set here are overwritten by updateExpired before the timer is
        // started.
        expirationTimer = GuideTimer(1000, 1)
        autoUpdater.name = "forecast/" + location.name
        expirationTimer.onTick.addListener(tickExpired)
        Platform.getMainThreadController().post {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onGlobalProviderChange)
        }
    }

    /**
     * Summarizes only the provider, the expiry flag and the first interval; returns "no" when no
     * intervals are loaded.
     */
    fun toStringFirstPoint(): String {
        threadController.assertThread()
        if (!have()) {
            return "no"
        }
        var result = "provider=" + lastResponseLongtermProviderId + "\n" +
                "expired=" + isExpired()
        if (forecastIntervals.isNotEmpty()) {
            val point = forecastIntervals[0]
            result += "\nfirst point\n" + point.toString()
        }
        return result
    }

    /**
     * Unlike toStringFirstPoint it does not assert the thread itself, but the forecastIntervals
     * getter does.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=" + lastResponseLongtermProviderId + "\n" +
                "expired=" + isExpired() + "\n")
        val n = forecastIntervals.size
        for (i in 0 until n) {
            val point = forecastIntervals[i]
            sb.append(i.toString() + "  " + point.toStringShallow() + "\n\n")
        }
        return sb.toString()
    }

    /**
     * Timer and updaters are stopped on the location's thread; the task cancel and the listener
     * removal are posted to the main thread, which owns cacheLoadTask and WeatherManager's
     * signals.
     */
    fun dispose() {
        threadController.assertThread()
        isDisposed = true
        expirationTimer.onTick.removeListener(tickExpired)
        expirationTimer.stop()
        autoUpdater.dispose()
        nowcastingUpdater.dispose()
        Platform.getMainThreadController().post {
            if (cacheLoadTask != null) {
                cacheLoadTask!!.cancel()
                cacheLoadTask = null
            }
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onGlobalProviderChange)
        }
    }

    /**
     * Ordered by time; after a merge the nowcasting intervals come first, followed by long-term
     * intervals starting at the nowcasting end.
     */
    var forecastIntervals: List<WeatherInterval> = ArrayList()
        get() {
            threadController.assertThread()
            return field
        }

    fun isAutoUpdate(): Boolean {
        return isAutoUpdate
    }

    /**
     * Returns at once when the value is unchanged; otherwise the forecast updater is toggled here,
     * and the nowcasting updater's state is recomputed on the main thread.
     */
    fun setAutoUpdate(value: Boolean) {
        if (isAutoUpdate == value) return
        isAutoUpdate = value
        threadController.assertThread()
        autoUpdater.setEnabled(value)
        Platform.getMainThreadController().post { updateNowcasting() }
    }

    /**
     * The nowcasting is downloaded for the place while its providers are the ones CacheRecordsTask
     * reads it for.
     */
    private fun updateNowcasting() {
        // Without a main id it returns early and the nowcasting updater keeps its previous request
        // and enabled state.
        Platform.getMainThreadController().assertThread()
        val mainId = location.mainId ?: return
        val locationManager = location.locationManager
        nowcastingUpdater.setRequest(locationManager.createWeatherRequest(mainId, "nowcasting"))
        // Uses the same provider test as CacheRecordsTask.onLongtermRecordReady, so nowcasting is
        // downloaded only when it will also be read from the cache.
        nowcastingUpdater.setEnabled(isAutoUpdate && (locationManager.resolveProviderId(mainId, "current") == "foreca-nowcasting" || resolveProviderId() == "foreca"))
    }

    /**
     * Finish time from the long-term record; 0 means unknown, and findForecastDayCount then falls
     * back to the end of gmtRange.
     */
    private var finishTime: Long = 0
        get() {
            threadController.assertThread()
            return field
        }

    /**
     * With no long-term data it equals the nowcasting span. With long-term data it keeps the
     * long-term span as read, even when readNowcasting later moves longTermGmtRange's start.
     */
    var gmtRange: TimeRange? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set

    var lastResponseLongtermProviderId: String? = null
        get() {
            threadController.assertThread()
            return field
        }

    var lastResponseNowcastingProviderId: String? = null
        get() {
            threadController.assertThread()
            return field
        }

    /**
     * True whenever any interval is loaded, including nowcasting alone.
     */
    fun have(): Boolean {
        threadController.assertThread()
        return forecastIntervals.isNotEmpty()
    }

    fun getLongtermUpdateTime(): Long {
        threadController.assertThread()
        return longtermUpdateTime
    }

    fun isExpired(): Boolean {
        threadController.assertThread()
        return isExpired
    }

    /**
     * Returns the location's local today as a GMT day start. If the forecast's first local day
     * differs from it by more than 5 days, that first day is used instead: for example, a delta of
     * 7 days is reported and replaced, while a delta of 5 is kept.
     */
    fun createTodayDate(): Long {
        threadController.assertThread()
        val location = location
        // The location must have info here; without it this throws instead of falling back.
        val info = location.info ?: throw NullPointerException("location.info is null")
        val timeZone = info.timeZone
        var todayLocal = TimeUtils.todayDateGmt(timeZone)
        val gmtRange = gmtRange ?: return todayLocal
        if (!DebugFlags.skipDateCheck) {
            // A forecast starting days away from today means the device date is wrong
            val todayIntervalDate = TimeUtils.localDayStartGmt(gmtRange.start, timeZone)
            val delta = TimeUtils.daysBetween(todayIntervalDate, todayLocal)
            if (abs(delta) > 5) {
                CrashlyticsFacade.Companion.recordException(IllegalStateException("Date is setWrong on computer probably"))
                todayLocal = todayIntervalDate
            }
        }
        return todayLocal
    }

    /**
     * Validates nowcasting intervals, fills in missing visibility, and merges them in front of the
     * long-term intervals already read by readLongterm.
     */
    private fun readNowcasting(record: WeatherCacheRecord) {
        threadController.assertThread()
        val point = record as ForecastWeatherRecord
        val intervals = point.intervals
        // An empty record leaves all state untouched, so the long-term intervals stay as they are.
        if (intervals.isEmpty()) return
        val first = intervals[0]
        val last = intervals[intervals.size - 1]
        if (TimeUtils.isInvalidGmt(first.start) || TimeUtils.isInvalidGmt(last.end)) {
            CrashlyticsFacade.Companion.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        // Set before the per-interval checks, so it can hold a provider whose intervals are later
        // rejected.
        lastResponseNowcastingProviderId = record.sourceProviderId
        val current = location.weather.current
        val moment = current.weather
        val currentVisibility = moment.visibility
        var previous: WeatherInterval? = null
        // Every interval must be exactly 15 minutes long and start where the previous one ended.
        // Either failure reports the problem and returns before merging, leaving the long-term
        // data alone, though visibility may already be filled on earlier intervals.
        for (next in intervals) {
            val delta = next.end - next.start
            if (delta != 15 * 60 * 1000L) {
                val reporter = CrashlyticsFacade.Companion
                reporter.setString("start", TimeUtils.formatGmt(next.start))
                reporter.setString("end", TimeUtils.formatGmt(next.end))
                reporter.setLong("lengthMs", delta)
                reporter.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            // Only reported; the loop goes on with this interval.
            if (next.start >= next.end) {
                CrashlyticsFacade.Companion.apply {
                    setString("nowcasting.start", TimeUtils.formatGmtUtc(next.start))
                    setString("nowcasting.end", TimeUtils.formatGmtUtc(next.end))
                    recordException(IllegalStateException("nowcastingInterval, start > end"))
                }
            }
            if (previous != null) {
                if (next.start != previous.end) {
                    val reporter = CrashlyticsFacade.Companion
                    reporter.setString("start", TimeUtils.formatGmt(next.start))
                    reporter.setString("end", TimeUtils.formatGmt(next.end))
                    reporter.setLong("lengthMs", delta)
                    reporter.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                    return
                }
            }
            val nextMoment = next.weather
            val map =
                nextMoment.visibility
            // Observed visibility is copied into intervals lacking it, but only those starting at
            // most one hour after the current weather's update time. With an update at 12:00, an
            // interval at 12:45 gets it and one at 13:15 does not.
            if (currentVisibility.isProvided() && !map.isProvided() && next.start - current.getUpdateTime() <= 60 * 60 * 1000) {
                map.setNumber(currentVisibility)
            }
            previous = next
        }
        // The nowcasting intervals form the head of the merged list, so their last index is size -
        // 1.
        nowcastingGmtRange = TimeRange(first.start, last.end)
        nowcastingEndIndex = intervals.size - 1
        // Without a long-term part, the nowcasting intervals alone become the forecast.
        if (longTermGmtRange == null) {
            gmtRange = nowcastingGmtRange
            forecastIntervals = intervals
            return
        }
        // Long-term intervals ending before the nowcasting end are dropped, an overlapping one is
        // trimmed to start there, and later ones are appended unchanged. For nowcasting ending at
        // 14:00, an interval from 13:00 to 16:00 becomes 14:00 to 16:00; one ending exactly at
        // 14:00 trims to zero length and is skipped.
        val result: MutableList<WeatherInterval> = ArrayList(intervals)
        for (interval in forecastIntervals) {
            if (interval.end < last.end) continue
            if (interval.start < last.end) {
                // The trim is made on a copy, so the cached interval object is not changed; the
                // copy is tagged as forecast with the long-term update time.
                val copy = WeatherInterval(interval)
                copy.requestId = "forecast"
                copy.updateTime = getLongtermUpdateTime()
                copy.start = last.end
                // This keeps the hour-grid origin in findFpIndexInHourGrid at the same hour that
                // buildHourGrid takes from the first interval after nowcasting.
                longTermGmtRange?.start = last.end
                // A reversed interval is reported but still added to the result.
                if (copy.start > copy.end) {
                    CrashlyticsFacade.Companion.apply {
                        val trim: WeatherInterval = copy
                        setString("trimmed.start", TimeUtils.formatGmtUtc(trim.start))
                        setString("trimmed.end", TimeUtils.formatGmtUtc(trim.end))
                        recordException(IllegalStateException("trimmedInterval, start > end"))
                    }
                } else if (copy.start == copy.end) {
                    continue
                }
                result.add(copy)
                continue
            }
            result.add(interval)
        }
        forecastIntervals = result
    }

    /**
     * Nowcasting steps are fixed, so the index is the elapsed time divided by 15 minutes: for a
     * range starting at 10:00, 10:40 gives 40 / 15 = 2. The range is half-open, so its end gives
     * -1. Callers must make sure the range is set, or this throws.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = nowcastingGmtRange
        if (range == null) throw NullPointerException("range is null")
        val min = range.start
        if (gmt < min || gmt >= range.end) {
            return -1
        }
        val result = ((gmt - min) / (INTERVAL_MINUTE_COUNT * 60 * 1000L)).toInt()
        return result
    }

    /**
     * Floors the long-term start to a whole hour, counts hours from there to gmt, and floors
     * again. For a start at 14:20 and gmt at 16:05, the origin is 14:00, 2.08 hours becomes 2, and
     * grid[2] holds the interval index. Negative offsets, or offsets past the grid, give -1.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val range = longTermGmtRange ?: return -1
        val hourGrid = this.hourGrid ?: return -1
        val hourMs = range.start
        val gridHalfGours = (gmt - (hourMs / (60 * 60 * 1000) * (60 * 60 * 1000))).toFloat() / 1000f / 60f / 60.0
        val timeIndex = floor(gridHalfGours).toInt()
        return if (timeIndex < 0 || timeIndex > hourGrid.size - 1) {
            -1
        } else hourGrid.get(timeIndex).toInt()
    }

    /**
     * Reloads from the cache, starts a non-manual download with -1 for the local cache expiry,
     * replaces the updater's request on the location's thread, and recomputes nowcasting.
     */
    private fun globalProviderChange() {
        Platform.getMainThreadController().assertThread()
        if (location.mainId == null) return
        loadCacheRecords()
        loadWeatherTask(false, -1, false)
        val request = createRequest()
        threadController.post { autoUpdater.setRequest(request) }
        updateNowcasting()
    }

    private fun loadCacheRecords() {
        loadCacheRecordsTask().start()
    }

    /**
     * Returns the task without starting it. A previous task is cancelled only when this one
     * starts, and only if it is still running then.
     */
    fun loadCacheRecordsTask(): Task2 {
        val request = createRequest()
        Platform.getMainThreadController().assertThread()
        val current = cacheLoadTask
        val cacheLoadTask = CacheRecordsTask(this, request)
        cacheLoadTask.onFinishCallback = onCacheRecordsLoadFinish
        cacheLoadTask.onStartSignal.add { e ->
            location.weather.cacheLoadStart(e.task)
            if (current != null && current.isRunning) {
                current.cancel()
            }
        }
        this.cacheLoadTask = cacheLoadTask
        return cacheLoadTask
    }

    /**
     * Forwards, as a fresh event, only forecast downloads whose location id matches this
     * location's main info id.
     */
    private fun weatherLoadTaskLaunch(event: Event) {
        Platform.getMainThreadController().assertThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val task = (event as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        val requestLocationId = request.locationId
        val requestRequestId = request.requestId
        val mainInfo = location.mainInfo
        if (mainInfo?.id == requestLocationId && requestRequestId == "forecast") {
            val eventCopy = NewTaskEvent(task)
            onNewTask.dispatch(eventCopy)
        }
    }

    private fun weatherChange(event: Event) {
        Platform.getMainThreadController().assertThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val locationId = (event as WeatherCache.WeatherChangeEvent).locationId
        val requestId = event.requestId
        // Only forecast and nowcasting changes for the resolved main id trigger a reload from the
        // cache.
        if (locationId != location.mainResolvedId || requestId != "forecast" && requestId != "nowcasting") {
            return
        }
        loadCacheRecords()
    }

    /**
     * Clears every derived field first, so nothing from an earlier record survives. The long-term
     * record must be read before nowcasting because the merge uses forecastIntervals and
     * longTermGmtRange; the grid is built last because it needs nowcastingEndIndex. With neither
     * record, listeners get a change event with an empty forecast.
     */
    private fun cacheRecordsReady(task: CacheRecordsTask) {
        threadController.assertThread()
        gmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        hourGrid = null
        error = null
        finishTime = 0
        forecastIntervals = ArrayList()
        nowcastingEndIndex = -1
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            onChange.dispatch(Event("change", Any()))
            return
        }
        if (task.longtermRecord != null) {
            readLongterm(task.longtermRecord!!)
        }
        // With debug JSON the long-term record was already replaced by it, and cached nowcasting
        // is not merged on top.
        if (debugJson == null) {
            if (task.nowcastingRecord != null) {
                readNowcasting(task.nowcastingRecord!!)
            }
        }
        // Built only when a long-term record exists; nowcasting alone is found by its fixed
        // 15-minute steps.
        if (task.longtermRecord != null) {
            buildHourGrid()
        }
        onChange.dispatch(Event("change", Any()))
    }

    /**
     * A record error is kept even when weather is missing. If the start or end time is zero, the
     * intervals stay in place but the ranges, finish time and update time remain unset.
     */
    private fun readLongterm(record: WeatherCacheRecord) {
        threadController.assertThread()
        if (record.error != null) {
            this.error = record.error
        }
        val point = record as ForecastWeatherRecord
        if (!point.isWeatherLoaded) return
        lastResponseLongtermProviderId = point.sourceProviderId
        weatherLink = point.link
        downloadLongtermGmt = record.downloadTimeAsDate
        forecastIntervals = point.intervals
        if (forecastIntervals.isEmpty()) {
            Log.warning("forecastIntervals are empty, skipped")
            return
        }
        this.finishTime = point.finish
        val tempFirst = forecastIntervals[0]
        val tempLast = forecastIntervals[forecastIntervals.size - 1]
        if (tempFirst.start == 0L || tempLast.end == 0L) {
            CrashlyticsFacade.Companion.recordException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        longTermGmtRange = TimeRange(tempFirst.start, tempLast.end)
        gmtRange = TimeRange(tempFirst.start, tempLast.end)
        longtermUpdateTime = point.updateTime
        // Restarts the expiration countdown from the new update time.
        updateExpired()
    }

    // Maps every hour of the long-term part to the index of the interval covering it
    private fun buildHourGrid() {
        threadController.assertThread()
        val fpCount = forecastIntervals.size
        // Grid building skips the nowcasting head and begins at the first long-term interval.
        var startIndex = if (nowcastingEndIndex != -1)
            nowcastingEndIndex + 1
        else
            0
        if (forecastIntervals.isEmpty()) {
            return
        }
        if (startIndex >= forecastIntervals.size) {
            return
        }
        val grid: MutableList<Long> = ArrayList()
        hourGrid = grid
        // Hour index of the first long-term interval; every grid slot is counted from it.
        val start = TimeUtils.hourIndex(forecastIntervals[startIndex].start)
        // Throws when there are more than 500 intervals, before anything is added to the grid.
        check(!(fpCount > 500 || fpCount < 0)) { "forecastPointCount is too big, value=$fpCount" }
        while (startIndex < fpCount) {
            val fi = forecastIntervals[startIndex]
            val fpStart = fi.start
            val fpEnd = fi.end
            if (fpStart > fpEnd) {
                CrashlyticsFacade.Companion.apply {
                    setString("from", TimeUtils.formatGmtUtc(fpStart))
                    setString("to", TimeUtils.formatGmtUtc(fpEnd))
                    recordException(IllegalStateException("forecast interval, from > to"))
                }
                break
            }
            // Each interval adds one grid entry per hour it spans: an interval from 15:00 to 18:00
            // at index 5 adds three entries of 5.
            val hourIndexStart = TimeUtils.hourIndex(fpStart)
            val hourIndexEnd = TimeUtils.hourIndex(fpEnd)
            val dHourIndex = hourIndexEnd - hourIndexStart
            val expectedHourIndex = hourIndexStart - start
            // A gap or overlap between intervals is only reported; entries are still appended at
            // the end of the grid.
            if (expectedHourIndex != grid.size.toLong()) {
                val reporter = CrashlyticsFacade.Companion
                reporter.setLong("expectedHourIndex", expectedHourIndex)
                reporter.setInt("grid.length", grid.size)
                reporter.recordException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval spanning more than 100 hours adds no entries; in strict mode it throws
            // instead of being reported.
            if (dHourIndex > 100) {
                val reporter = CrashlyticsFacade.Companion
                reporter.setLong("nhours", dHourIndex)
                reporter.setString("from", TimeUtils.formatGmt(fpStart))
                reporter.setString("to", TimeUtils.formatGmt(fpEnd))
                reporter.setString("location", location.id)
                reporter.setString("name", location.info?.name)
                val error = IllegalStateException("nhours is too big")
                if (DebugFlags.strictMode) throw error
                reporter.recordException(error)
            } else {
                // Entries are appended in order, so grid position equals hours since the first
                // long-term hour when the intervals are contiguous.
                pushPointIndexToGrid(grid, dHourIndex, startIndex.toLong())
            }
            startIndex++
        }
    }

    fun getDebugJson(): JsonObject? {
        return debugJson
    }

    /**
     * Only stores the JSON and flags the location as changed; the data is read on the next
     * CacheRecordsTask.
     */
    fun setDebugJson(debugJson: JsonObject?) {
        this.debugJson = debugJson
        location.delta.all = true
    }

    /**
     * A zero or negative hour count adds nothing.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, index: Long) {
        threadController.assertThread()
        var i: Long = 0
        while (i < nhours) {
            grid.add(index)
            i++
        }
    }

    /**
     * Returns null when gmt is 0 or falls outside both the nowcasting span and the hour grid.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        threadController.assertThread()
        val index = findForecastPointIndexForGmt(gmt)
        return if (index == -1)
            null
        else
            forecastIntervals[index]
    }

    /**
     * Starts from the covering interval's temperature and, when there is a next interval, passes
     * interpolate the elapsed fraction of this interval. For 12:00 to 13:00 with gmt at 12:15, the
     * fraction is 0.25. Returns NaN when no interval covers gmt.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        threadController.assertThread()
        val first = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        val firstMoment = first.weather
        val temp = tempYoNumber
        temp.value = firstMoment.temperature.value
        val second = first.next
        if (second != null) {
            val toFraction =
                ((gmt - first.start).toFloat() / (first.end - first.start)).toFloat()
            temp.interpolate(second.weather.temperature, toFraction)
        }
        return temp.value
    }

    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        threadController.assertThread()
        val previous = findForecastIntervalForGmt(gmt)
            ?: return null
        return previous.weather
    }

    /**
     * Zero is treated as no time. Nowcasting is tried first; an index beyond the list is reported
     * with context and the lookup falls through to the hour grid.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        threadController.assertThread()
        if (gmt == 0L) {
            return -1
        }
        if (nowcastingGmtRange != null) {
            val nowcastingIndex = findFpIndexInNowcasting(gmt)
            if (nowcastingIndex > forecastIntervals.size - 1) {
                CrashlyticsFacade.Companion.apply {
                    setString("gmt", TimeUtils.formatGmt(gmt))
                    setInt("result", nowcastingIndex)
                    setInt("forecastIntervals.size()", forecastIntervals.size)
                    setString("forecastIntervals[0]", forecastIntervals[0].toString())
                    setString("forecastIntervals[size - 1]", forecastIntervals[forecastIntervals.size - 1].toString())
                    setString("nowcastingGmtRange", nowcastingGmtRange?.toString())
                    recordException(IllegalStateException("Nowcasting index out of range"))
                }
            } else {
                if (nowcastingIndex != -1) return nowcastingIndex
            }
        }
        return findFpIndexInHourGrid(gmt)
    }

    /**
     * The location must have a main id; this throws otherwise.
     */
    fun createRequest(): WeatherRequest {
        Platform.getMainThreadController().assertThread()
        requireNotNull(location.mainId) { "location.mainId is null" }
        return createRequest(location.mainId)
    }

    /**
     * The provider id may be null, and downloadDelay and the client item are copied in.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        Platform.getMainThreadController().assertThread()
        requireNotNull(locationId) { "locationId is null" }
        val request =
            location.locationManager.createWeatherRequest(locationId, "forecast", mainProviderId)
        request.downloadDelay = downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    /**
     * Clears the flag and restarts the countdown. With an update 10 hours old, dt is 36000 and the
     * delay is 50400 - 36000 = 14400 seconds, so the timer fires at 14401 seconds. An update time
     * in the future leaves the forecast unexpired with no timer.
     */
    private fun updateExpired() {
        threadController.assertThread()
        setExpired(false)
        expirationTimer.stop()
        if (getLongtermUpdateTime() == 0L) return
        val dt = ((TimeUtils.now() - getLongtermUpdateTime()) / 1000f).toLong()
        if (dt < 0) return
        val delay = EXPIRATION_AGE_SEC - dt
        if (delay < 0) {
            setExpired(true)
            return
        }
        // The extra second makes the tick land just after the age limit has passed.
        expirationTimer.delay = delay * 1000 + 1000
        expirationTimer.repeatCount = 1
        expirationTimer.start()
    }

    /**
     * Provider id selected for the location.
     */
    fun setMainProviderId(providerId: String?) {
        // Only stores the id and flags the location as changed; requests pick it up when they are
        // next built.
        Platform.getMainThreadController().assertThread()
        if (mainProviderId == providerId) return
        mainProviderId = providerId
        location.delta.all = true
    }

    /**
     * No thread assertion here, but createRequest asserts the main thread, so calls with a main id
     * must come from it.
     */
    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) return
        downloadDelay = value
        if (location.mainId == null) return
        val request = createRequest()
        threadController.post { autoUpdater.setRequest(request) }
    }

    fun getWeatherLink(): WeatherLink {
        return weatherLink
    }

    /**
     * Runs on the main thread for every finish. Failed or cancelled tasks are ignored; results of
     * a successful one are applied on the location's thread unless the object was disposed in the
     * meantime.
     */
    private val onCacheRecordsLoadFinish: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            Platform.getMainThreadController().assertThread()
            cacheLoadTask = null
            val task = event.task as CacheRecordsTask
            if (!task.isSuccess) {
                return
            }
            threadController.post {
                if (isDisposed) return@post
                cacheRecordsReady(task)
            }
        }
    }

    /**
     * Same refresh as a provider change, but without starting a download.
     */
    fun locationChange() {
        Platform.getMainThreadController().assertThread()
        loadCacheRecords()
        val request = createRequest()
        threadController.post { autoUpdater.setRequest(request) }
        updateNowcasting()
    }

    fun resolveProviderId(): String? {
        return location.locationManager.resolveProviderId(location.mainId, "forecast")
    }

    fun findForecastIntervals(fromGmt: Long, toGmt: Long): List<WeatherInterval> {
        threadController.assertThread()
        return findForecastIntervalsFor(forecastIntervals, fromGmt, toGmt)
    }

    /**
     * Counts forecast days from today to the local day of the finish time, inclusive. The last day
     * counts only when the forecast reaches past 15:00 local: one ending at 15:00 loses its last
     * day, while one ending at 16:00 keeps it.
     */
    fun findForecastDayCount(): Int {
        threadController.assertThread()
        val range = gmtRange ?: return 0
        var finishTime = this.finishTime
        if (finishTime == 0L) {
            finishTime = range.end
        }
        val info = location.info ?: throw IllegalStateException("location.info is null")
        val timeZone = info.timeZone
        val finishHour = TimeUtils.hourOfDay(TimeUtils.toLocalTime(finishTime, timeZone))
        finishTime = TimeUtils.localDayStartGmt(finishTime, timeZone)
        val today = createTodayDate()

        // The last day is counted only when the forecast reaches past 15 o'clock
        if (finishHour <= 15) {
            finishTime -= 86400000L
        }
        var result = TimeUtils.daysBetween(finishTime, today).toInt()
        result++
        if (result > 30) {
            Log.info("finishTime=" + TimeUtils.formatDate(finishTime))
            Log.info(".")
            Log.warning("Unexpected day count")
            result = 30
        }
        if (result > 15 && debugJson != null) {
            Log.warning("Unexpected day count because weather was not updated")
            return 0
        }
        return if (result > 0) result else 0
    }

    /**
     * Dispatches a change event only when the value actually changes.
     */
    fun setExpired(value: Boolean) {
        threadController.assertThread()
        if (isExpired == value) return
        isExpired = value
        val eventCopy =
            Event("change", Any())
        onChange.dispatch(eventCopy)
    }

    /**
     * Looks from now to the end of today in local time, converted to GMT, and stops at the first
     * interval with precipitation; thread checks come from findForecastIntervals.
     */
    fun checkPrecipitationToday(): Boolean {
        var result = false
        val location = location
        val timeZone = location.requireInfo().timeZone
        val now = TimeUtils.now()
        val todayStart = TimeUtils.todayDateGmt(timeZone)
        val dayStart = TimeUtils.dayStartGmt(todayStart)
        val todayEnd = dayStart + 86400000L
        val start = TimeUtils.gmtFromLocal(todayEnd, timeZone)
        val list = findForecastIntervals(now, start)
        for (fpi in list) {
            if (fpi.weather.sky.precipitation.have) {
                result = true
                break
            }
        }
        return result
    }

    /**
     * Reuses a running forecast task for the same location and provider instead of starting
     * another, so the caller's cache and manual settings are dropped in that case; for a manual
     * request this is only logged.
     */
    fun loadWeatherTask(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        Platform.getMainThreadController().assertThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        val running = WeatherManager.findWeatherTask(request.locationId, "forecast", request.providerId)
        if (running != null) {
            if (manual) {
                Log.info("manual weather update skipped because the task is already running, request=" + request)
            }
            return running
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Loads the cached records on the main thread. Location and provider ids are captured at
     * construction, so later changes don't affect a running task. It finishes with done, or with
     * an error when the location was disposed.
     */
    private class CacheRecordsTask(
        private val host: ForecastWeather,
        val request: WeatherRequest
    ) : Task2() {
        private val locationManager: LocationManager
        private val resolvedId: String
        private val clientItem: String?
        private val isGeoLocation: Boolean
        private val providerId: String?
        private val currentProviderId: String?
        private val forecastProviderId: String?
        var longtermRecord: WeatherCacheRecord? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        private var debugJson: JsonObject? = null

        override fun doStart() {
            Platform.getMainThreadController().assertThread()
            debugJson = host.getDebugJson()
            val cache = WeatherManager.getCache()
            // For a geolocated main location, the best transient record is tried first; the cache
            // is asked only when there is none.
            if (isGeoLocation) {
                locationManager.findBestTransientWeatherRecord(
                    "forecast",
                    object : WeatherCacheRecord.Callback {
                        override fun run(record: WeatherCacheRecord?) {
                            if (record != null) {
                                onLongtermRecordReady(record)
                                return
                            }
                            cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
                                override fun run(record: WeatherCacheRecord?) {
                                    onLongtermRecordReady(record)
                                }
                            })
                        }
                    }
                )
            } else {
                cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        onLongtermRecordReady(record)
                    }
                })
            }
        }

        /**
         * Debug JSON replaces whatever record arrived. The nowcasting request uses the record's
         * own location id, falling back to the resolved id when there is no record.
         */
        private fun onLongtermRecordReady(record: WeatherCacheRecord?) {
            Platform.getMainThreadController().assertThread()
            var rec = record
            if (debugJson != null) {
                val debugItem = ForecastWeatherRecord(resolvedId, "forecast", "yrno")
                debugItem.readWeatherJson(checkNotNull(debugJson))
                rec = debugItem
            }
            var resolvedLocationId = resolvedId
            longtermRecord = null
            if (rec != null) {
                resolvedLocationId = rec.locationId
                longtermRecord = WeatherCacheRecord.clone(rec)
            }
            // Mirrors the test in updateNowcasting; for other providers the task finishes with the
            // long-term record alone.
            if (currentProviderId == "foreca-nowcasting" || forecastProviderId == "foreca") {
                requestNowcastingRecord(resolvedLocationId)
            } else {
                mainRecordsReady()
            }
        }

        /**
         * Uses the provider id captured at construction. The finish callback runs whether or not a
         * record was found, and without one only the long-term record is used.
         */
        private fun requestNowcastingRecord(resolvedLocationId: String) {
            Platform.getMainThreadController().assertThread()
            val request = locationManager.createWeatherRequest(resolvedLocationId, "nowcasting", providerId)
            request.clientItem = clientItem
            val task = WeatherCacheRecordLoadTask(request)
            task.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val record: WeatherCacheRecord? = task.record
                    if (record != null) nowcastingRecord = WeatherCacheRecord.clone(record)
                    mainRecordsReady()
                }
            }
            task.start()
        }

        /**
         * A cancelled task returns without finishing; a disposed location ends with an error,
         * which the host's callback ignores.
         */
        private fun mainRecordsReady() {
            Platform.getMainThreadController().assertThread()
            if (isCancelled) return
            if (host.location.isDisposed) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            done()
        }

        /**
         * Runs on creation, so a location without a resolved main id makes construction throw.
         */
        init {
            val location = host.location
            locationManager = location.locationManager
            val mainResolvedId = location.mainResolvedId ?: throw NullPointerException("mainId is null")
            resolvedId = mainResolvedId
            clientItem = location.clientItem
            isGeoLocation = location.isMainGeoLocation
            providerId = host.mainProviderId
            currentProviderId = location.locationManager.resolveProviderId(location.mainId, "current")
            forecastProviderId = location.locationManager.resolveProviderId(location.mainId, "forecast")
        }
    }

    companion object {
        /**
         * The age limit is 14 hours; the minute count must match the 15-minute length that
         * readNowcasting requires of each nowcasting interval.
         */
        private const val EXPIRATION_AGE_SEC = 50400L
        private const val INTERVAL_MINUTE_COUNT = 15
    }
}

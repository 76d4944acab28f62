/*
 * Schedules weather downloads for one location and retries failed ones with growing back-off.
 * Every path ends in validate(), which runs on the main thread. validate() either adopts an
 * in-flight WeatherLoadTask or asks the cache for a record; the callbacks then start a download
 * now or arm the GuideTimer, whose tick calls validate() again. Connectivity, screen-on,
 * EnableFlag events and task completion also call validate(). The state they share is isEnabled,
 * request, weatherLoadTask, retryCount and lastErrorSource. Nothing happens until setEnabled(true)
 * and setRequest() have both run, and both are posted to the main thread.
 */
package yo.lib.mp.model.location.weather

import build.BuildFlags
import device.ScreenMonitor
import app.download.EnableFlag
import app.download.NetworkMonitor
import core.Log
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.resolveProviderId
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Each instance drives one Location and reads its thread controller, client item and location
 * manager.
 */
class WeatherUpdater(
    private val location: Location,
) {
    companion object {
        @JvmField
        var TRACE: Boolean = false

        /**
         * Retry delays in seconds for ERROR_SOURCE_LAN failures. validateStep2 picks one by
         * retryCount, and the last entry repeats once the count runs past the end.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 300)
        /**
         * Server retry delays in seconds, used for every error source except LAN until
         * setServerRetryIntervals replaces them.
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 300, 900, 1800)
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(300, 600, 900, 1800)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(600, 1200, 2400)

        /**
         * Values returned by findErrorSource. ERROR_SOURCE_NO means the task finished without an
         * error.
         */
        private const val ERROR_SOURCE_NO = -1
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN = 1
        private const val ERROR_SOURCE_NO_CONNECTION = 2

        /**
         * validate() may run at most 50 times inside a 5 second window before the loop report is
         * written.
         */
        private const val INFINITE_LOOP_CHECK_SECONDS = 5
        private const val INFINITE_LOOP_CHECK_COUNT = 50
    }

    /**
     * Counts sendRequest calls and is never read in this class.
     */
    private var debugRequestsCount: Long = 0

    private val threadController: ThreadController = location.threadController
    @JvmField
    var background: Boolean = false
    var isDisposed: Boolean = false
    var name: String? = null
    /**
     * Changed only by setMainEnabled on the main thread, and gates validate() and
     * OnBestWeatherRecordReady.
     */
    private var isEnabled = false
    /**
     * Tracks the last seen NetworkMonitor state so onConnectionChange reacts only to real changes.
     * It is forced to true while detection is unsupported.
     */
    private var isConnected = false
    /**
     * Replaced by setRequest. validate() returns early until it is initialised, and validateStep2
     * toggles its ignoreLocalCache flag.
     */
    private lateinit var request: WeatherRequest
    /**
     * Consecutive failures from the same error source. It selects the retry interval and is reset
     * by success, by a new source, by reconnecting, and by a changed location, provider or
     * station.
     */
    private var retryCount = 0
    /**
     * The download this updater waits on. While it is non-null, validate() starts nothing new.
     */
    private var weatherLoadTask: WeatherLoadTask? = null

    var isTimerEnabled: Boolean = true
    /**
     * Created on first use. setMainEnabled subscribes tick to it, and validateStep2 or
     * OnBestWeatherRecordReady arm it with a delay in milliseconds.
     */
    private val timer by lazy { GuideTimer(1000L) }

    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Holds every appendLog line since the last loop-window reset, for the report written by
     * validate().
     */
    private var infiniteLoopLog: String = ""

    private var lastErrorSource = ERROR_SOURCE_NO
    private var serverRetryIntervals: IntArray = DEFAULT_SERVER_RETRY_INTERVALS
    private var isConnectionDetectionSupported = true
    private var debugInitTime: Long = Platform.currentTimeMs()
    private var inifiniteLoopCheckStart: Long = 0

    /**
     * Runs when a download this updater listens to finishes. It detaches first and clears
     * weatherLoadTask so that validate() may schedule again.
     */
    private val onWeatherTaskFinish: ObjectEventListener<TaskEvent> = ObjectEventListener { x ->
        Platform.mainThreadController.assertThread()
        if (TRACE) {
            appendLog("WeatherUpdater.onWeatherTaskFinish(), name=${name}, request...\n${request}")
        }
        val task = (x as TaskEvent).task as WeatherLoadTask
        task.onFinishSignal.removeListener(onWeatherTaskFinish)
        weatherLoadTask = null
        // A cancelled task leaves retryCount and lastErrorSource untouched.
        if (task.isCancelled) {
            if (TRACE) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled")
            }
            validate()
            return@ObjectEventListener
        }
        val taskError = task.error
        var errorId: String? = null
        if (taskError != null) {
            errorId = taskError.id
            appendLog("errorId=$errorId")
        }
        val errorSource = findErrorSource(errorId)
        // A success, or a no-connection error while detection works, clears the count. Other
        // errors count consecutive failures: two UnknownHostException results in a row give
        // retryCount 2, while a different source restarts at 1.
        if ((errorSource == -1) || (errorSource == ERROR_SOURCE_NO_CONNECTION && this.isConnectionDetectionSupported)) {
            retryCount = 0
        } else {
            if (lastErrorSource != errorSource) {
                retryCount = 0
            }
            retryCount++
        }
        lastErrorSource = errorSource
        // A no-connection failure does not reschedule; onConnectionChange calls validate() once
        // the network state changes.
        if (errorSource == ERROR_SOURCE_NO_CONNECTION) {
            // we will validate on ConnectionChange event
        } else {
            if (TRACE && errorSource != ERROR_SOURCE_NO) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
            }
            validate()
        }
    }

    /**
     * Registered on the timer by setMainEnabled, so each armed delay ends in a fresh validate().
     */
    private val tick = ObjectEventListener<Any?> {
        if (TRACE) {
            appendLog("WeatherUpdater.tick(), name=${name}")
        }
        Platform.mainThreadController.assertThread()
        validate()
    }

    private val onScreenOn: (Any?) -> Unit = {
        if (TRACE) {
            appendLog("WeatherUpdater, onScreenOn()")
        }
        validate()
    }

    /**
     * Without connection detection, every network event clears the retry count and revalidates.
     */
    private val onConnectionChange: (Any?) -> Unit = onConnectionChange@{
        if (!this.isConnectionDetectionSupported) {
            this.retryCount = 0
            if (TRACE) {
                appendLog("WeatherUpdater.onConnectivityAction(), not supported")
            }
            validate()
            return@onConnectionChange
        }

        val wasConnected = this.isConnected
        // Events that do not change the connected state are ignored. Only a transition to
        // connected clears retryCount.
        if (wasConnected == NetworkMonitor.isConnected()) {
            return@onConnectionChange
        }
        this.isConnected = NetworkMonitor.isConnected()
        if (isConnected) {
            retryCount = 0;
        }
        appendLog("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

    /**
     * Revalidates whenever EnableFlag reports a change, because validate() checks that flag before
     * scheduling.
     */
    private val onInternetAccessLockChange = ObjectEventListener<Any?> {
        appendLog("WeatherUpdater.onInternetAccessLockChange()")
        validate()
    }



    /**
     * Must be called on the location's thread. Listener removal and task detachment are posted to
     * the main thread, and setEnabled calls that run after isDisposed is set do nothing. A task
     * already running is detached but not cancelled here.
     */
    fun dispose() {
        threadController.assertThread()
        this.isDisposed = true;
        Platform.mainThreadController.post {
            this.setMainEnabled(false);
            this.weatherLoadTask?.let {
                it.onFinishSignal.removeListener(this.onWeatherTaskFinish);
                this.weatherLoadTask = null;
            }
        }

        if (TRACE) {
            this.appendLog("WeatherUpdater.dispose(), name=" + this.name);
        };
    }

    /**
     * Runs on the main thread and, while enabled, doubles as a loop detector. The first call after
     * more than 5 seconds, or after the clock went backwards, opens a new window without counting.
     * Each later call in that window decrements the counter, so the 50th such call reaches 0.
     */
    private fun validate() {
        if (!isEnabled) return
        Platform.mainThreadController.assertThread()
        val ms = Platform.currentTimeMs()
        var infiniteLoop = true
        if (((ms - inifiniteLoopCheckStart) > INFINITE_LOOP_CHECK_SECONDS * 1000) || (ms < inifiniteLoopCheckStart)) {
            if (TRACE) {
                appendLog("infiniteLoopCheckStart reset, name=" + name)
            }
            inifiniteLoopCheckStart = ms
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
            infiniteLoop = false
        }
        if (infiniteLoop) {
            infiniteLoopCounter--
            if (TRACE) {
                appendLog("c=$infiniteLoopCounter, inifiniteLoopCheckStart=${TimeUtils.timeToString(inifiniteLoopCheckStart)}, ms=$ms")
            }
        }
        if (infiniteLoop && infiniteLoopCounter == 0) {
            val reporter = CrashlyticsFacade
            reporter.setString("name", name)
            reporter.setString("request", "" + request)
            reporter.setString("inifiniteLoopCheckStart", TimeUtils.timeToString(inifiniteLoopCheckStart))
            reporter.setLong("ms", ms)
            var s = infiniteLoopLog
            // With a 1500-char log, sub is 482 and substring(482, 1500) keeps the newest 1018
            // chars. The result is then prefixed with "[cut]".
            if (s.length > 1042 - 24) {
                // the log is shortened to 1018 chars
                val sub = kotlin.math.max(0, s.length - (1042 - 24))
                s = s.substring(sub, sub + (1042 - 24))
                s = "[cut]$s"
            }
            reporter.setString("loopLog", s)
            // The report is always recorded, but only debug builds numbered above 25 throw.
            if (BuildFlags.isDebug) {
                if (BuildFlags.buildNumber > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), name=$name, running=$isEnabled, name=$name, weatherLoadTask=$weatherLoadTask")
        }
        if (!isEnabled) {
            if (TRACE) {
                appendLog("skip a")
            }
            return
        }
        // Scheduling is skipped while EnableFlag.isEnabled() returns true;
        // onInternetAccessLockChange revalidates when it changes.
        if (EnableFlag.isEnabled()) {
            return
        }
        if (!this::request.isInitialized) {
            return
        }
        if (TRACE) {
            appendLog("validate(), request...\n${request}")
        }
        val queryLocationId = request.locationId
        // Any armed delay is cancelled here; every branch below ends with a new delay, a download
        // or an awaited callback.
        timer.stop()
        if (weatherLoadTask != null) {
            if (TRACE) {
                appendLog("skip d")
            }
            return
        }
        val requestId = request.requestId
        // Another component may already be loading the same location, request id and provider.
        // Joining that task avoids a duplicate download.
        var cachedTask: WeatherLoadTask? = WeatherManager.findWeatherTask(queryLocationId, requestId, request.providerId)
        if (cachedTask != null) {
            if (!cachedTask.isFinished) {
                cachedTask.onFinishSignal.add(onWeatherTaskFinish)
                weatherLoadTask = cachedTask
                if (TRACE) {
                    appendLog("skip e")
                }
                return
            }
            // WeatherManager is expected to hand back only unfinished tasks here.
            throw IllegalStateException("Task is already finished")
        }
        val cache = WeatherManager.cache
        // The lookup is asynchronous; OnCacheRecordReady continues the decision with the record it
        // returns.
        cache.asyncRequestRecord(request, OnCacheRecordReady())
    }

    /**
     * Decides from a cached record whether to download now or when. A record never downloaded
     * triggers an immediate download, as does one from another provider or station, a download
     * time in the future, or an already past due time; the last three set ignoreLocalCache.
     * Otherwise it arms the timer.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        var delay: Long
        val nextDownloadGmt: Long
        val downloadTime: Long
        val gmt = TimeUtils.gmtNow()
        if (TRACE) {
            appendLog("record.getDownloadTime()=${record.downloadTime}")
        }
        // Cleared on each pass so the flag applies only to the download started by this pass.
        request.ignoreLocalCache = false
        if (record.downloadTime == null) {
            val error = record.error
            if (error != null) {
                CrashlyticsFacade.setString("error", "" + error)
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
            nextDownloadGmt = 0x0
            downloadTime = 0x0
        } else {
            val nextDownloadDelay = record.nextDownloadIntervalSec
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            if (cacheProviderId != request.resolveProviderId() || cacheStationId != request.stationId) {
                if (TRACE) {
                    appendLog("before sendRequest(), cacheProviderId=${cacheProviderId}, request.providerId=${request.providerId}, cacheStationId=${cacheStationId}, request.stationId=${request.stationId}")
                }
                request.ignoreLocalCache = true
                sendRequest()
                return
            }
            val recordDownloadTime = record.downloadTimeAsDate
            // a missing download time is replaced by the current time
            downloadTime =
                (if (recordDownloadTime == 0x0.toLong()) TimeUtils.gmtNow() else recordDownloadTime)
            val error = record.error
            if (error != null) {
                val es = findErrorSource(error.id)
                if (lastErrorSource != es) {
                    retryCount = 0
                    lastErrorSource = es
                }
                val intervals: IntArray =
                    (if (es == ERROR_SOURCE_LAN) LAN_RETRY_INTERVALS else serverRetryIntervals)
                // Counts 0 and 1 both use the first interval. With default server intervals,
                // retryCount 3 gives index 2, which is 60 s, and retryCount 10 clamps to index 5,
                // which is 1800 s.
                val index = if (retryCount == 0) 0 else retryCount - 1
                val intervalIndex = if (index > intervals.size - 1) intervals.size - 1 else index
                val interval = intervals[intervalIndex]
                nextDownloadGmt = downloadTime + interval * 1000L
            } else {
                if (downloadTime > gmt) {
                    // download time lies in the future, reload ignoring the local cache
                    request.ignoreLocalCache = true
                    this.sendRequest()
                    return
                }
                // Example: download at T with a 1800 s interval and now at T+600000 ms gives a due
                // time of T+1800000 and a timer delay of 1200000 ms, which is 20 minutes.
                nextDownloadGmt = downloadTime + 1000 * nextDownloadDelay
            }
        }

        // A zero due time stands for a record that was never downloaded.
        if (nextDownloadGmt == 0x0.toLong()) {
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            this.sendRequest()
            return
        } else {
            delay = (nextDownloadGmt - gmt)
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), name=${name}, delay=${delay / 1000 / 60} min, delay=${delay}, nextDownloadGmt=${TimeUtils.timeToString(nextDownloadGmt)}, gmt=${TimeUtils.formatGmt(TimeUtils.gmtNow())}, downloadTime=${TimeUtils.timeToString(downloadTime)}, downloadTimeText=${record.downloadTime}, httpCacheAgeSec=0")
            }
            if (delay <= 0) {
                if (TRACE) {
                    appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
                }
                request.ignoreLocalCache = true
                this.sendRequest()
                return
            }
        }
        // When isTimerEnabled is false no delay is armed, so nothing reschedules this updater
        // until an event calls validate().
        if (isTimerEnabled) {
            timer.setDelay(delay)
            timer.start()
        }
    }

    /**
     * Repeated calls with the same value do nothing. Enabling subscribes tick, the network, screen
     * and EnableFlag listeners, and seeds isConnected before the first validate(). Disabling stops
     * the timer and removes those listeners.
     */
    private fun setMainEnabled(isEnabled: Boolean) {
        Platform.mainThreadController.assertThread()
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), run(), b=${isEnabled}, name=${name}")
        }
        if (this.isEnabled == isEnabled) {
            return
        }
        this.isEnabled = isEnabled

        if (this.isEnabled && this.isTimerEnabled) {
            this.timer.onTick.add(this.tick)
        } else {
            this.timer.stop()
            if (this.timer.onTick.contains(this.tick)) {
                this.timer.onTick.removeListener(this.tick)
            }
        }

        if (!isEnabled) {
            NetworkMonitor.events.removeListener(onConnectionChange);
            ScreenMonitor.screenOnSignal.removeListener(onScreenOn);
            EnableFlag.INSTANCE.event.removeListener(onInternetAccessLockChange)
            return
        }

        NetworkMonitor.events.addListener(onConnectionChange);
        ScreenMonitor.screenOnSignal.addListener(onScreenOn)
        this.isConnected = NetworkMonitor.isConnected()
        // Without connection detection the updater treats the device as always online.
        if (!this.isConnectionDetectionSupported) {
            this.isConnected = true
        }
        EnableFlag.INSTANCE.event.add(onInternetAccessLockChange)
        this.validate()
    }

    /**
     * Maps a task error id to a source. Only an UnknownHostException id and "noConnection" have
     * their own sources; every other non-null id is ERROR_SOURCE_UNKNOWN.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) {
            return ERROR_SOURCE_NO
        }

        if (errorId == "java.net.UnknownHostException") {
            return ERROR_SOURCE_LAN
        }

        if (errorId == "noConnection") {
            return ERROR_SOURCE_NO_CONNECTION
        }

        return ERROR_SOURCE_UNKNOWN
    }

    /**
     * Writes to the platform log and also keeps a timestamped copy for the loop report, whether or
     * not TRACE is set.
     */
    private fun appendLog(message: String) {
        Log.i(message)
        val ms  = TimeUtils.localTimeMs()
        val line = "${TimeUtils.formatTime(ms)}.${ms % 1000} $message\n"
        infiniteLoopLog += line
    }

    /**
     * Main thread only. The listener is added and weatherLoadTask is set before start(), so
     * validate() cannot start a second download while this one runs.
     */
    private fun sendRequest() {
        Platform.mainThreadController.assertThread()
        if (TRACE) {
            appendLog("WeatherUpdater.sendRequest(), name=${name}, request...\n${request}, retryCount=${retryCount}")
        }
        debugRequestsCount++
        request.background = background
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)
        task.name += ", from WeatherUpdater.sendRequest()"
        this.weatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        task.start()
    }


    /**
     * Posted to the main thread, so the request changes only between other main-thread steps. A
     * new location, provider or station clears retries and opens a fresh loop window. The request
     * is then replaced and validate() runs.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        Platform.mainThreadController.post {
        if (this::request.isInitialized && (request.locationId != inputRequest.locationId || request.providerId != inputRequest.providerId || request.stationId != inputRequest.stationId)) {
            retryCount = 0
            inifiniteLoopCheckStart = Platform.currentTimeMs()
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            if (TRACE) {
                appendLog("setRequest(), inifiniteLoopCheckStart=${TimeUtils.timeToString(inifiniteLoopCheckStart)}, infiniteLoopCounter=${infiniteLoopCounter}")
            }
        }
        request = inputRequest
        if (TRACE) {
            appendLog("WeatherUpdater.setRequest(), main thread, locationId=${inputRequest.locationId}")
        };
        validate();
    }
    }

    /**
     * Posted to the main thread and dropped once dispose() has run.
     */
    fun setEnabled(enabled: Boolean) {
        Platform.mainThreadController.post {
            if (this.isDisposed) return@post;
            this.setMainEnabled(enabled);
        }
    }

    /**
     * Main thread only. The new intervals take effect the next time validateStep2 schedules a
     * retry for a non-LAN error.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        Platform.mainThreadController.assertThread()
        serverRetryIntervals = intervals
    }

    /**
     * Main thread only. It resynchronises isConnected but does not call validate(), so nothing is
     * rescheduled until the next event.
     */
    fun setConnectionDetectionSupported(isConnectionDetectionSupported: Boolean) {
        Platform.mainThreadController.assertThread()
        if (this.isConnectionDetectionSupported == isConnectionDetectionSupported) {
            return
        }
        this.isConnectionDetectionSupported = isConnectionDetectionSupported
        isConnected = if (isConnectionDetectionSupported) NetworkMonitor.isConnected() else true
    }

    /**
     * Receives the cache lookup started by validate().
     */
    private inner class OnCacheRecordReady() : WeatherCacheRecord.Callback {

        override fun run(record: WeatherCacheRecord?) {
            if (TRACE) {
                appendLog("WeatherUpdater.OnCacheRecordReady(), record.providerId=${record?.providerId}, request.providerId=${request.providerId}")
            }
            // The main geo-location in background mode first asks the location manager for the
            // best transient record and hands the cache record along.
            if (location.isMainGeoLocation && background) {
                val locationManager = location.locationManager
                val requestId = request.requestId
                if (TRACE) {
                    appendLog("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                locationManager.findBestTransientWeatherRecord(requestId, OnBestWeatherRecordReady(record))
            } else {
                if (record == null) {
                    sendRequest()
                    return
                }
                validateStep2(record)
            }
        }

    }

    /**
     * Compares the cached record with the best transient record. It defers with the timer while
     * the chosen record counts as updated and falls back to validateStep2 otherwise. It returns
     * immediately if the updater was disabled while waiting.
     */
    private inner class OnBestWeatherRecordReady(
        private val record: WeatherCacheRecord?
    ) : WeatherCacheRecord.Callback {

        override fun run(updatedRecord: WeatherCacheRecord?) {
            if (!this@WeatherUpdater.isEnabled) {
                return
            }
            var record: WeatherCacheRecord? = this.record
            // The transient record is used only when it is flagged as updated; otherwise the cache
            // record stays.
            if (updatedRecord != null && updatedRecord.isUpdated) {
                record = updatedRecord
            }
            if (record == null) {
                appendLog("WeatherUpdater, best-record is null")
                this@WeatherUpdater.sendRequest()
                return
            }
            val gmt = TimeUtils.gmtNow()
            if (TRACE) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=${record}")
            };
            val downloadGmt = record.downloadTimeAsDate
            var nextDownloadGmt = (1000 * record.nextDownloadIntervalSec) + downloadGmt
            var isBestWeatherRecordUpdated = record.isUpdated
            if (TRACE) {
                appendLog("updated=${isBestWeatherRecordUpdated}, downloadDelay=${this@WeatherUpdater.request.downloadDelay}")
            }
            // The request's downloadDelay is added directly to the download timestamp in
            // milliseconds. With download at T, downloadDelay 600000 and now T+120000, the record
            // counts as updated and the timer waits 480000 ms.
            if (!isBestWeatherRecordUpdated && this@WeatherUpdater.request.downloadDelay != 0.toLong() && !TimeUtils.isNaN(downloadGmt)) {
                nextDownloadGmt = this@WeatherUpdater.request.downloadDelay + downloadGmt
                if (gmt < nextDownloadGmt) {
                    appendLog("WeatherUpdater, updated is true because of downloadDelay")
                    isBestWeatherRecordUpdated = true
                }
            }
            if (isBestWeatherRecordUpdated) {
                if (downloadGmt == 0x0.toLong()) {
                    throw IllegalStateException("downloadGmt is NaN")
                }
                var nextDownloadDelay = nextDownloadGmt - gmt
                appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${(nextDownloadDelay / 1000)} sec, bestWeatherRecord.locationId=${record.locationId}")
                // A negative delay is reported and replaced by 5 minutes (300 000 ms).
                if (nextDownloadDelay < 0) {
                    CrashlyticsFacade.setLong("delay", nextDownloadDelay)
                    CrashlyticsFacade.setString("gmtNow", TimeUtils.timeToString(gmt))
                    CrashlyticsFacade.setString(
                        "downloadGmt",
                        TimeUtils.timeToString(downloadGmt)
                    )
                    CrashlyticsFacade.setString(
                        "nextDownloadGmt",
                        TimeUtils.timeToString(nextDownloadGmt)
                    )
                    CrashlyticsFacade.setLong(
                        "bestWeatherRecord.getExpireAgeSec()",
                        record.outdatedAgeSec
                    )
                    CrashlyticsFacade.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    nextDownloadDelay = 300000
                }
                if (this@WeatherUpdater.isTimerEnabled) {
                    this@WeatherUpdater.timer.setDelay(nextDownloadDelay)
                    this@WeatherUpdater.timer.start()
                }
                return
            }
            // The record is not updated and no downloadDelay window applies, so the normal cache
            // rules decide.
            validateStep2(record)
        }
    }


}

/*
 * Runs one weather request through a cache-then-network path, and shares the work with an
 * identical in-flight load when WeatherManager has one. doStart first tries to attach to such a
 * pending task and mirrors its progress and result. Otherwise it registers itself with
 * WeatherManager and loads the cache record, and onCacheRecordReady then finishes from cache,
 * fails for lack of network, or starts a WeatherDownloadTask. An optional timeout timer ends a
 * still-running task with an error. doFinish detaches every listener, cancels an unfinished
 * download, and reports the finish to WeatherManager only if this task registered itself.
 */
package yo.lib.mp.model.weather

import core.Log
import core.Platform
import i18n.Localizer
import app.download.NetworkMonitor
import reporting.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.GuideTimer
import time.TimeUtils
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

/**
 * Loads weather for specific:
 * location ID,
 * provider ID (optional),
 * request ID.
 * First, checks already existing in-flight task loading the same weather.
 * If does not find one, loads the cache record and downloads the weather when needed.
 */
class WeatherLoadTask(val request: WeatherRequest) : Task2() {
    var downloadTask: WeatherDownloadTask? = null
        private set
    private var pendingTask: WeatherLoadTask? = null

    /**
     * The timer reads timeoutMs once, on first access, so setTimeoutMs must be called before the
     * first startTimeoutTimer for its value to take effect.
     */
    private val timeoutTimer: GuideTimer by lazy {
        val timer = GuideTimer(timeoutMs, 1)
        timer.onTick.addListener(onTimeout)
        timer
    }

    private var timeoutMs: Long = 0

    fun setTimeoutMs(timeoutMs: Long) {
        log("setTimeoutMs(${timeoutMs})")
        this.timeoutMs = timeoutMs
    }

    private val onCacheRecordLoadFinish = object: Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A task cancelled while the cache record was loading ignores the record.
            if (isCancelled) return
            val task = e.task as WeatherCacheRecordLoadTask
            val record = task.record
            onCacheRecordReady(record)
        }
    }

    private val onPendingLoadProgress = object: ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            val h = (e as TaskEvent)
            progress(h.units, h.totalUnits)
        }
    }

    private val onPendingLoadFinish = object: ObjectEventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val task = pendingTask ?: throw IllegalStateException("Required value was null.")
            // If the shared task was cancelled, this task cancels too, so it does not finish with
            // a result.
            if (task.isCancelled) {
                if(isRunning) cancel()
                return
            }
            val e: RsError?
            e = task.error
            if (e != null) {
                errorFinish(e)
                return
            }
            done()
        }
    }

    private val onWeatherDownloadProgress = object: ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            if (isCancelled) return
            val h = (e as TaskEvent)
            progress(h.units, h.totalUnits)
        }
    }

    private val onWeatherDownloadFinish = object: ObjectEventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent)  {
            val task = e.task as WeatherDownloadTask
            val error: RsError?
            error = task.error ?: null
            Log.i("onWeatherDownloadFinish: success=${task.isSuccess}, url=${task.url}")
            if (error != null) {
                errorFinish(error)
                return
            }
            if (isCancelled) return
            done()
        }
    }

    private val onTimeout = object: ObjectEventListener<GuideTimer> {
        override fun onEvent(e: GuideTimer) {
            log("onTimeout:")
            // A timer that fires after the task has already finished is ignored.
            if (!isRunning) return
            val error = RsError("error", Localizer.get("Update error"))
            error.details = "Timeout expired, ms=${timeoutMs}"
            errorFinish(error)
        }
    }

    init {
        threadController = Platform.getThreadController()
        name = "WeatherLoadTask, request=${request.requestId}"
        label = Localizer.get("Updating weather")
        // A missing clientItem is only reported; the task is still created and its download URL
        // carries no citem.
        if (request.clientItem == null) {
            val reporter =  ErrorReporter
            reporter.setString("request", "${request}")
            reporter.recordException(IllegalStateException("clientItem missing"))
        }
    }

    private fun attachToPendingTask(): Boolean {
        val task = WeatherManager.findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (task != null) {
            log("doStart: found a pending task " + task)
            // A pending task that may answer from cache cannot serve a request that must ignore
            // the local cache, so it is cancelled and false sends doStart on to a load of its own.
            if (request.ignoreLocalCache && !task.request.ignoreLocalCache) {
                task.cancel()
                log("doStart: cancelling a pending task")
            } else {
                if (timeoutMs != 0L) {
                    startTimeoutTimer()
                }
                // Attaching does not register this task with WeatherManager, and doFinish uses the
                // non-null pendingTask to skip handleWeatherTaskFinish.
                pendingTask = task
                task.onProgressSignal.addListener(onPendingLoadProgress)
                task.onFinishSignal.addListener(onPendingLoadFinish)
                log("doStart: waiting for pending task to finish")
                return true
            }
        }
        return false
    }

    private fun downloadWeather() {
        Log.i("WeatherLoadTask.downloadWeather(), request=${request}")
        if (timeoutMs != 0L) {
            startTimeoutTimer()
        }
        val task = WeatherDownloadTask(request)
        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=${request.requestId}"
        task.onProgressSignal.addListener(onWeatherDownloadProgress)
        task.onFinishSignal.addListener(onWeatherDownloadFinish)
        downloadTask = task
        task.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        val alwaysDownloadPeriodMs = 5000
        log("onCacheRecordReady: record=${record}")
        if (record != null) {
            var updated = record.isUpdated(request.localCacheExpiresMs)
            // With downloadDelay 60000 and a record downloaded at T, a check at T + 30000 treats
            // the record as updated, while one at T + 61000 does not.
            if (!updated && request.downloadDelay != 0L) {
                val downloadTimeAsDate = record.downloadTimeAsDate
                if (!TimeUtils.isNotSet(downloadTimeAsDate)) {
                    val now = TimeUtils.gmtNow()
                    if (now < downloadTimeAsDate + request.downloadDelay) {
                        updated = true
                        log("onCacheRecordReady: updated is true because of downloadDelay")
                    }
                }
            }
            // A manual request within 5000 ms of the last download finishes at once, even if the
            // record holds an error or the local cache is to be ignored. For example, a record
            // downloaded 3000 ms ago ends the task with no download.
            if (request.manual) {
                val ageMs = TimeUtils.gmtNow() - record.downloadTimeAsDate
                if (ageMs < alwaysDownloadPeriodMs) {
                    done()
                    return
                }
            }
            // Otherwise the cache is used only when it is fresh, error-free and not ignored, and
            // every other case falls through to a download.
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // When there is no record or it cannot be used, and there is no network, the task fails
        // with noConnection and does not try to download.
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        val text = "before downloadWeather(), localCacheExpiresMs=${request.localCacheExpiresMs}"
        val error = if (record == null) null else record.error
        val gmtNow = TimeUtils.gmtNow()
        log(text + ", record=" + record + ", error=" + error + ", gmtNow=" + gmtNow)
        downloadWeather()
    }

    private fun startTimeoutTimer() {
        // Callers check timeoutMs before calling, and a zero value here throws.
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        timeoutTimer.reset()
        timeoutTimer.start()
    }

    override fun doStart() {
        log("doStart: ${request}")
        Platform.getThreadController().checkThread()
        if (attachToPendingTask()) return
        log("doStart: starting cache record load task")
        // Only a task that did not attach to a pending one registers its launch here.
        WeatherManager.handleWeatherTaskLaunch(this)
        val loadTask = WeatherCacheRecordLoadTask(request)
        loadTask.onFinishCallback = onCacheRecordLoadFinish
        loadTask.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val downloadTask = this.downloadTask
        // An unfinished download is cancelled, so finishing this task early, for example on
        // timeout, also stops the download.
        if (downloadTask != null) {
            downloadTask.onProgressSignal.removeListener(onWeatherDownloadProgress)
            downloadTask.onFinishSignal.removeListener(onWeatherDownloadFinish)
            if (!downloadTask.isFinished) {
                downloadTask.cancel()
            }
        }
        // This runs even when no timeout was set, and in that case the lazy timer is first created
        // here.
        timeoutTimer.onTick.removeListener(onTimeout)
        timeoutTimer.stop()
        val pendingTask = this.pendingTask
        // A task that attached to a pending one never called handleWeatherTaskLaunch, so only the
        // registering task reports handleWeatherTaskFinish.
        if (pendingTask != null) {
            pendingTask.onProgressSignal.removeListener(onPendingLoadProgress)
            pendingTask.onFinishSignal.removeListener(onPendingLoadFinish)
            this.pendingTask = null
        }
        else {
            WeatherManager.handleWeatherTaskFinish(e)
        }
        this.downloadTask = null
    }

    /**
     * Returns true when the local cache is ignored, there is no record, or the record is stale or
     * holds an error. Unlike onCacheRecordReady, it does not take downloadDelay or manual requests
     * into account.
     */
    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) return true
        val cache = WeatherManager.cache
        val record = cache.getRecord(request, false) ?: return true
        return !record.isUpdated(request.localCacheExpiresMs) || record.error != null
    }

    override fun log(message: String) {
        Log.i(request.requestId + ", " + message)
    }

    override fun toString(): String {
        return "[WeatherLoadTask] $request, uin=$uin"
    }

    companion object {
        private val DEFAULT_TIMEOUT: Long = 0
    }
}

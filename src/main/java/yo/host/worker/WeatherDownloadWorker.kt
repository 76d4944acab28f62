/*
 * Refreshes weather for one location and request pair as periodic WorkManager work.
 * enqueueDownload stores the abstract location id, the request id and the client item as input
 * data, and enqueues unique periodic work keyed by the resolved id. startWork stores the completer
 * and waits for Host.loadModel to run HostReadyTask, which calls onHostReady. That method returns
 * success when a cached record is already updated; otherwise loadWeather starts a WeatherLoadTask.
 * When the task finishes, LoadFinishListener defers finishLoad through YoModel.saveWatcher, and
 * finishLoad then resolves the completer. The completer and task fields carry state between these
 * steps, and onStopped uses task to cancel.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.services.CrashlyticsFacade
import build.BuildFlags
import n5.AndroidUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import yo.host.service.OngoingNotificationController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import app.host3.Host
import java.util.concurrent.TimeUnit

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    private var task: Task2? = null
    /**
     * Assigned in startLoading before the model loads; onHostReady, loadWeather and finishLoad
     * resolve the future through it.
     */
    lateinit var completer: Completer<Result>

    override fun onStopped() {
        // Cancellation runs on the Platform background runner, not on the thread that calls
        // onStopped.
        Platform.get().runOnBackground { cancelLoad() }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer -> startLoading(completer) }
    }

    private fun loadWeather(locationId: String, requestId: String, clientItem: String?) {
        val host = Host
        val locationManager = host.model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)
        Log.i("WeatherDownloadWorker.loadWeather(), requestId=$requestId, locationId=${request.locationId}, clientItem=$clientItem")

        // If a load for the same location, request and provider is already running, this run
        // reports success instead of starting a second one.
        if (WeatherManager.isLoading(locationId, requestId, request.providerId)) {
            completer.set(Result.success())
            return
        }

        request.background = host.applicationBackgroundMonitor.isInBackground
        // For example, client item "widget" becomes "widget_w".
        request.clientItem = "${clientItem}_w"
        val weatherCache = WeatherManager.getCache()
        val record = weatherCache.getRecord(request, false)
        // Falls back to the cached record's provider when the request names none.
        val providerId = request.providerId ?: record?.providerId
        // Delay background downloads of limited providers while the ongoing notification runs outside the foreground
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            val ongoingNotificationService = host.ongoingNotificationService
            // The delay applies only while the ongoing notification service has started and the
            // app is not in the foreground. Its length comes from the remote config parameter.
            if (ongoingNotificationService?.serviceStarted == true && !AndroidUtils.isInForeground(applicationContext)) {
                request.downloadDelay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
            }
        }

        val loadTask = WeatherLoadTask(request)
        task = loadTask
        loadTask.name = "${loadTask.name}, from WeatherJobService"
        // The listener removes itself when the task finishes, so it fires at most once per task.
        loadTask.onFinishSignal.add(LoadFinishListener(loadTask, locationManager, locationId, this))
        loadTask.start()
    }

    private fun cancelLoad() {
        task?.let {
            if (it.isRunning) {
                it.cancel()
            }
            task = null
        }
    }

    /**
     * The resolver's return value is the tag that CallbackToFutureAdapter uses in the future's
     * description.
     */
    private fun startLoading(completer: Completer<Result>): Any {
        this.completer = completer
        return Host.loadModel(HostReadyTask(this))
    }

    private fun finishWhenVacant(task: Task2) {
        // finishLoad, and so the result, waits until YoModel.saveWatcher reports it is vacant.
        YoModel.saveWatcher.whenVacant { finishLoad(task) }
    }

    private fun finishLoad(task: Task2) {
        // Cancellation maps to setCancelled and any task error maps to failure. Only a clean
        // finish notifies the ongoing notification and reports success.
        if (task.isCancelled) {
            completer.setCancelled()
            return
        }
        val error = task.error
        if (error != null) {
            completer.set(Result.failure())
            return
        }
        val ongoingNotificationService: OngoingNotificationController? = Host.ongoingNotificationService
        ongoingNotificationService?.onWeatherDownloadSuccess()
        completer.set(Result.success())
    }

    fun onHostReady() {
        val inputData = params.inputData
        // enqueueDownload writes all three keys, and these casts throw if one is missing.
        val locationId = inputData.getString("locationId") as String
        // The resolved id is used only for the info check and the crash report. Requests keep the
        // abstract id.
        val resolvedId = YoModel.locationManager.resolveId(locationId)
        Log.i("WeatherDownloadWorker.onHostReady(), abstractLocationId=$locationId")
        // With no cached location info, a non-fatal exception tagged with the resolved id is
        // recorded and the work is cancelled.
        if (LocationInfoCache.getOrNull(resolvedId) == null) {
            val crashlytics = CrashlyticsFacade
            crashlytics.setString("locationId", resolvedId)
            crashlytics.recordException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }
        val requestId = inputData.getString("requestId") as String
        val clientItem = inputData.getString("clientItem") as String
        val locationManager = Host.model.locationManager
        // This request serves only the cache lookup below, because loadWeather builds its own.
        val request = locationManager.createWeatherRequest(locationId, requestId)
        // For "#home" with geolocation on, the check runs through an asynchronous callback. The
        // return keeps the plain cache path from running as well.
        if (locationId == "#home" && locationManager.isGeoLocationEnabled()) {
            locationManager.findBestTransientWeatherRecord(requestId, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    if (record != null && record.isUpdated) {
                        completer.set(Result.success())
                    } else {
                        loadWeather(locationId, requestId, clientItem)
                    }
                }
            })
            return
        }
        val record = WeatherManager.getCache().getRecord(request, false)
        // An updated cached record makes a download unnecessary for this period.
        if (record != null && record.isUpdated) {
            completer.set(Result.success())
        } else {
            loadWeather(locationId, requestId, clientItem)
        }
    }

    /**
     * Adapts the worker to HostTask so that Host.loadModel can call onHostReady once the model is
     * ready.
     */
    private class HostReadyTask(private val worker: WeatherDownloadWorker) : HostTask {
        override fun run() {
            worker.onHostReady()
        }
    }

    private class LoadFinishListener(
        private val task: WeatherLoadTask,
        private val manager: LocationManager,
        private val locationId: String,
        private val worker: WeatherDownloadWorker
    ) : ObjectEventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            onLoadFinished(e)
        }

        private fun onLoadFinished(e: TaskEvent) {
            task.onFinishSignal.removeListener(this)
            // In debug builds, a throwaway Location named "test" loads the current-weather cache
            // record only to log its temperature. This does not affect the result.
            if (DebugFlags.enabled) {
                val location = Location(manager, "test")
                location.select(locationId)
                val currentWeather = location.weather.current
                val loadRecordTask = currentWeather.loadCacheRecordTask()
                loadRecordTask.onFinishCallbackFun = { logTemperature(currentWeather, it) }
                loadRecordTask.start()
            }
            // A cancelled load is not passed on to finishWhenVacant.
            if (task.isCancelled) {
                return
            }
            worker.finishWhenVacant(task)
        }

        private fun logTemperature(currentWeather: CurrentWeather, e: TaskEvent) {
            Log.i("WeatherDownloadWorker, loadTask.onFinish(), tem=${currentWeather.weather.temperature.value}")
        }
    }

    companion object {
        /**
         * For example, resolved id "123" and request id "current" give
         * "weather_download:123/current".
         */
        fun uniqueWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"
        }

        fun enqueueDownload(abstractId: String, requestId: String, clientItem: String) {
            // Rejects ids that are empty after LocationId.stripGn.
            require(LocationId.stripGn(abstractId) != "") { "locationId is an empty string" }
            val workManager = WorkManager.getInstance(Host.context)
            // !! throws if the id cannot be resolved.
            val resolvedId = YoModel.locationManager.resolveId(abstractId)!!
            val inputData = Data.Builder()
                .putString("locationId", abstractId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            // The remote interval is in minutes and is converted to milliseconds. For example, 30
            // becomes 1800000 ms.
            val requestBuilder = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60000, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("weather_download")
                .addTag(uniqueWorkName(resolvedId, requestId))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            requestBuilder.setConstraints(constraints)
            val request = requestBuilder.build()
            if (BuildFlags.enabled) {
                // KEEP leaves existing work under the same name untouched, so repeated calls
                // neither reset its schedule nor replace its input data; nothing is enqueued when
                // BuildFlags is disabled.
                workManager.enqueueUniquePeriodicWork(
                    uniqueWorkName(resolvedId, requestId),
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            }
        }
    }
}

/*
 * Runs as a WorkManager job that takes coordinates from its input data, loads location info for
 * them, reports it to the geo-location monitor and then refreshes current and forecast weather
 * when the weather download controller has them active. startWork keeps the future's completer and
 * waits for the host model to load before startDownload builds a Task3 composite. The location
 * task's finish callback adds a weather composite to that same composite, whose finish callback
 * drives completion. Completion waits until YoModel.saveWatcher is vacant, then resolves the
 * future as cancelled, retry or success. The companion enqueues, cancels and queries the unique
 * work named "download-geo-location-info".
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import build.BuildFlags
import app.services.CrashlyticsFacade
import app.host3.Host
import app.log.Logger
import core.HostTask
import core.Log
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task3
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

    /**
     * Holds the running composite so onStopped can cancel it; cleared by cancelTaskIfRunning.
     */
    private var loadTask: Task3? = null
    /**
     * Assigned in startWork before any task starts; finishWork reaching it unassigned would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        Logger.debug("DownloadGeoLocationInfoWorker.startWork()")
        this.completer = completer
        // startDownload runs only once the host has loaded its model, since it reads host.model.
        Host.shared.loadModel(object : HostTask {
            override fun run() {
                startDownload()
            }
        })
    }

    override fun onStopped() {
        Logger.debug("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is deferred through Platform.get().post instead of running on the thread
        // that calls onStopped.
        Platform.get().post {
            cancelTaskIfRunning()
        }
    }

    private fun cancelTaskIfRunning() {
        loadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
            // The reference is dropped even when the task had already finished.
            loadTask = null
        }
    }

    fun startDownload() {
        // The model load may complete after the work was stopped; in that case no task is started.
        if (isStopped) {
            Log.info("onHostReady(), worker already stopped, skipped")
            return
        }

        val data = params.inputData
        // Missing keys read as NaN; only latitude and longitude are rejected, while NaN altitude
        // or accuracy is passed on to the monitor.
        val latitude = data.getDouble("latitude", Double.NaN)
        val longitude = data.getDouble("longitude", Double.NaN)
        val altitude = data.getDouble("altitude", Double.NaN)
        val accuracy = data.getFloat("accuracy", Float.NaN)
        val clientItem = data.getString("clientItem")
        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$latitude, lon=$longitude")
        }

        val host = Host.shared
        val manager = host.model.locationManager
        // The request receives Float coordinates, whereas locationInfoKnown below receives the
        // original Double values.
        val request = LocationInfoRequest(latitude.toFloat(), longitude.toFloat())
        request.isBackground = host.applicationBackgroundMonitor.isInBackground
        request.clientItem = clientItem
        // A missing clientItem is reported but does not stop the download; the request carries
        // null.
        if (clientItem == null) {
            CrashlyticsFacade.recordException(IllegalStateException("clientItem missing"))
        }

        val task = LocationInfoLoadTask(request)
        val compositeTask = Task3();
        loadTask = compositeTask

        // Attached before start so the finish of the whole composite, weather included, is always
        // routed to waitForHostThenFinish.
        compositeTask.onFinishCallbackFun = { e -> onCompositeFinished(compositeTask, e) }
        compositeTask.add(task);
        task.name += ", from DownloadGeoLocationInfoWorker"
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val request = task.request
                val success = task.isSuccess
                Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), request=$request, isSuccess=$success")
                if (task.error != null) {
                    Logger.debug("error=${task.error}")
                }
                // A cancelled location task adds no weather work.
                if (task.isCancelled) {
                    return
                }
                if (task.isSuccess) {
                    val info = checkNotNull(task.info)
                    manager.geoLocationMonitor.locationInfoKnown(latitude, longitude, altitude, accuracy, info)

                    val weatherTask = Task3();
                    weatherTask.name = "geojob.compositeTask.weather"
                    val controller = host.weatherDownloadWorksController
                    Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${controller.homeActive}")
                    // If neither current nor forecast is active, an empty weather composite is
                    // still added.
                    if (controller.homeActive) {
                        weatherTask.add(startWeatherSearch("current"))
                    }

                    if (controller.forecastActive) {
                        weatherTask.add(startWeatherSearch("forecast"))
                    }

                    compositeTask.add(weatherTask);
                }
            }
        }

        Logger.debug("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start();
    }

    private fun onCompositeFinished(task: Task3, event: TaskEvent) {
        waitForHostThenFinish(task);
    }

    /**
     * Finishes the work only after YoModel has nothing left to save.
     */
    private fun waitForHostThenFinish(task: Task2) {
        Logger.debug("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // finishWork runs only once YoModel has no pending saves, so the process is not released
        // mid-save.
        YoModel.saveWatcher.whenVacant {
            finishWork(task);
        }
    }

    private fun finishWork(task: Task2) {
        Logger.debug("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
        // Cancellation is checked before error, so a cancelled composite that also has an error
        // reports cancelled. An error yields Result.retry, which WorkManager reschedules with the
        // exponential backoff set in enqueue, starting at 5000 ms.
        if (task.isCancelled) {
            completer.setCancelled()
            return;
        }
        if (task.error != null) {
            completer.set(Result.retry());
            return
        }
        Logger.debug("DownloadGeoLocationInfoWorker, finish, success")
        completer.set(Result.success());
    }

    /**
     * Returns a task that is done once a fresh weather record exists or the weather has been loaded.
     */
    private fun startWeatherSearch(request: String): EmptyTask {
        // Started at once and completed only by done() from the callbacks below, so the
        // surrounding composite waits for it.
        val doneTask = EmptyTask()
        doneTask.start()
        val manager = Host.shared.model.locationManager
        manager.findBestTransientWeatherRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                    Logger.debug("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=$request, record: ${if(record != null) "updated=" + record.isUpdated + ", location=" + record.locationId else "null"}")
                }
                if (record != null && record.isUpdated) {
                    // Only this branch checks for cancellation before calling done.
                    if (doneTask.isCancelled) {
                        return
                    }
                    doneTask.done()
                } else {
                    Logger.debug("request=$request, good weather record not found, instantly update weather")
                    val request2 = manager.createWeatherRequest("#home", request)
                    request2.background = true
                    request2.clientItem = "geoJob_s"
                    // When a load for the same location, request and provider is already running,
                    // no second load starts and doneTask finishes without waiting for it.
                    if (WeatherManager.isLoading("#home", request, request2.providerId)) {
                        doneTask.done()
                    } else {
                        val task = WeatherLoadTask(request2)
                        task.name += ", from DownloadGeoLocationInfoWorker"
                        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
                            override fun onEvent(value: TaskEvent) {
                                Logger.debug("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=${task.request}")
                                if (task.error != null) {
                                    Logger.debug("error=${task.error}")
                                }
                                // The listener removes itself, and the isFinished guard keeps done
                                // from being called twice.
                                task.onFinishSignal.remove(this);
                                if (!doneTask.isFinished) {
                                    doneTask.done();
                                }
                            }
                        })
                        task.start()
                    }

                }
            }
        })
        return doneTask
    }

    companion object {

        /**
         * Builds the request with a connected-network constraint; when BuildFlags.geoJobEnabled is
         * false nothing is scheduled.
         */
        fun enqueue(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, clientItem: String?) {
            Log.info("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(Host.shared.context)
            val data = Data.Builder()
                    .putDouble("latitude", latitude)
                    .putDouble("longitude", longitude)
                    .putDouble("altitude", altitude)
                    .putFloat("accuracy", accuracy)
                    .putString("clientItem", clientItem)
                    .build()
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                    .setInputData(data)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            if (BuildFlags.geoJobEnabled) {
                // REPLACE cancels any pending or running work under this name, so only the newest
                // coordinates are processed.
                workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, request)
            }
        }

        fun cancel() {
            val workManager = WorkManager.getInstance(Host.shared.context)
            // Cancelling a running instance leads WorkManager to call onStopped on it.
            workManager.cancelUniqueWork("download-geo-location-info")
        }

        val isScheduled: Boolean
            get() {
                val workManager = WorkManager.getInstance(Host.shared.context)
                // get() blocks the calling thread until WorkManager answers.
                val infos = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
                try {
                    val workInfos = infos.get()
                    // Only the first WorkInfo is inspected; for example SUCCEEDED or CANCELLED
                    // yields false, and only ENQUEUED or RUNNING yields true.
                    if (workInfos.size == 0) return false else {
                        val state = workInfos[0].state
                        return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                    }
                } catch (e: ExecutionException) {
                    // Both exception types are recorded and the getter then falls through to
                    // false.
                    CrashlyticsFacade.recordException(e)
                } catch (e: InterruptedException) {
                    CrashlyticsFacade.recordException(e)
                }
                return false
            }
    }
}

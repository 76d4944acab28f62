/*
 * Base for background workers that refresh current and forecast weather for one location and
 * report the outcome to WorkManager. startWork calls onStartWork so the subclass can set location,
 * then builds a future whose completer is stored only once the host model has loaded.
 * runCheckWeather then either cancels the future when shouldCheckWeather says no, or runs both
 * weather loads and completes with success or retry. When the future is done for any reason, a
 * listener stops an unfinished load and passes the future to onWorkFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.log.Logger
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import app.image.Check
import core.HostTask
import yo.host.worker.WorkerDispatchers
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import app.host3.Host

/**
 * Loads current and forecast weather for the location.
 * Subclass will be called to handle the result of the operation.
 */
abstract class AbstractWeatherUpdateWorker(
    private val myLogTag: String,
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned in the model-loaded task just before runCheckWeather reads it; being lateinit,
     * reading it any earlier throws.
     */
    private lateinit var myCompleter: Completer<Result>
    /**
     * Non-null once a check has started; the future listener uses it to stop a load that is still
     * running.
     */
    private var weatherTask: Task3? = null

    /**
     * Must be set by subclass. Typically inside of [onStartWork]
     */
    protected var location: Location? = null

    private fun runCheckWeather() {
        Logger.debug(myLogTag, "checkWeather")
        Check.assertNull(weatherTask, "Ouch!")
        if (!shouldCheckWeather()) {
            // Cancelling rather than succeeding lets onWorkFinished tell a skipped check
            // (isCancelled is true) from a completed one.
            myCompleter.setCancelled()
            return
        }
        Check.assertNotNull(location, "Location null")
        val location = location ?: return
        val locationWeather = location.weather
        val todayWeather = locationWeather.current
        val forecastWeather = locationWeather.forecast

        val task = Task3()

        val todayRequest: WeatherRequest = todayWeather.createRequest()
        todayRequest.ignoreLocalCache = false
        task.add(WeatherLoadTask(todayRequest), false, "successive")

        val forecastRequest: WeatherRequest = forecastWeather.createRequest()
        forecastRequest.ignoreLocalCache = false
        task.add(WeatherLoadTask(forecastRequest), false, "successive")

        this.weatherTask = task
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                var result: Result = Result.success()
                // A failure of the combined task becomes retry, so WorkManager reschedules the
                // work under its backoff policy instead of marking it failed.
                if (!task.isSuccess) {
                    result = Result.retry()
                }
                myCompleter.set(result)
            }
        })

        // Started only after the finish listener is attached, so no finish event is missed.
        task.start()
    }

    /**
     * Default implementation returns true. Override to do actual check.
     */
    protected open fun shouldCheckWeather(): Boolean {
        return true
    }

    override fun startWork(): ListenableFuture<Result> {
        onStartWork()
        val reason = inputData.getString("reason") ?: "Unknown"
        Logger.infoFormat(myLogTag, "startWork: reason=%s", reason)
        // The getFuture block runs at once, but the check waits for Host.shared.loadModel to run
        // the task, so the future stays pending until the model is ready.
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.shared.loadModel(object : HostTask {
                override fun run() {
                    this@AbstractWeatherUpdateWorker.myCompleter = completer
                    runCheckWeather()
                }
            })
        }
        future.addListener(
            {
                weatherTask?.let {
                    if (!it.isFinished) {
                        // Listeners go first so that cancelling the task cannot run the listener
                        // that sets the completer.
                        it.onFinishSignal.removeAll()
                        it.cancel()
                        weatherTask = null
                    }
                }
                onWorkFinished(future)
            },
            WorkerDispatchers.executor
        )
        return future
    }

    /**
     * Called once the work future is done, including when it was cancelled.
     */
    protected abstract fun onWorkFinished(future: ListenableFuture<Result>)

    protected abstract fun onStartWork()
}

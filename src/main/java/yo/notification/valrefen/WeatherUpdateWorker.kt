/*
 * Weather update worker for the ValreFen check: it takes its location from the ValreFen controller
 * and lets that controller decide whether loading is allowed. It then asks the controller for the
 * next check unless the load ends in success or retry.
 */
package yo.notification.valrefen

import android.content.Context
import androidx.work.WorkerParameters
import app.log.Logger
import com.google.common.util.concurrent.ListenableFuture
import app.futures.getOrNull
import yo.notification.AbstractWeatherUpdateWorker
import app.host3.Host

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(logTag, appContext, workerParams) {

    private val notifier = Host.shared.valreFenNotificationController

    override fun onWorkFinished(future: ListenableFuture<Result>) {
        val cancelled = future.isCancelled
        val result: Result? = if (cancelled) null else future.getOrNull()
        Logger.info(logTag, "onFinished: cancelled=$cancelled, result=$result")
        if (result == Result.retry()) return
        // Cancellation gives a null result, which is not success, so a skipped or stopped check
        // also schedules the next one.
        if (result != Result.success()) {
            notifier.scheduleNextCheck()
        }
    }

    override fun onStartWork() {
        Logger.debug(logTag, "doOnStartWork")
        location = notifier.getLocation()
    }

    override fun shouldCheckWeather(): Boolean {
        return notifier.isLeapCheckAllowed()
    }

    companion object {
        private val logTag = "ValreFenCheckWeatherUpdateWorker"
    }
}

/*
 * Rain-notification form of the weather update worker. Before loading, it marks the rain
 * controller as checking and takes the controller's location. It loads weather only when the
 * umbrella option, the device power class, the check time, silence time and remote config all
 * allow it. Afterwards it keeps or clears the checking flag from the outcome.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.WorkManager
import notifications.NotificationOptions
import yo.lib.mp.model.YoModel
import yo.notification.AbstractWeatherUpdateWorker
import app.log.Logger
import core.DeviceProfile
import app.image.Check
import app.futures.getOrNull
import app.host3.Host

/**
 * Update weather if necessary.
 */
class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(logTag, appContext, workerParams) {

    private val rainNotifier = Host.shared.rainNotificationController

    private var remoteConfig = YoModel.remoteConfig

    override fun onWorkFinished(future: ListenableFuture<Result>) {
        val cancelled = future.isCancelled
        val result: Result? = if (cancelled) null else future.getOrNull()
        Logger.info(logTag, "onFinished: cancelled=$cancelled, result=$result")
        // The flag stays true only for retry, since the same check will run again; success,
        // failure and cancellation (a null result) clear it.
        rainNotifier.isChecking = (result == Result.retry())
        if (result == Result.retry()) return
        if (result == null) return
        // Only an explicit failure schedules a retry through the controller; success ends here
        // with no further action.
        if (result == Result.failure()) {
            rainNotifier.scheduleRetry()
        }
    }

    override fun onStartWork() {
        Logger.debug(logTag, "doOnStartWork")
        rainNotifier.isChecking = true
        // Runs before runCheckWeather, which needs location to be set.
        location = rainNotifier.getLocation()
    }

    override fun shouldCheckWeather(): Boolean {
        return canCheckWeather()
    }

    companion object {
        @JvmStatic
        fun cancelScheduledCheck(context: Context) {
            Logger.info(logTag, "cancel")
            WorkManager.getInstance(context).cancelUniqueWork("rain_check")
        }
    }

    private fun canCheckWeather(): Boolean {
        val enabled = NotificationOptions.umbrella.isEnabled && !DeviceProfile.isLowPowerDevice

        Check.assertTrue(enabled, "Ouch!")
        // Either condition is enough: a manual request goes on to the silence and remote config
        // checks even when the scheduled time has not been reached.
        val isTimeForCheck = rainNotifier.isCheckTimeReached || rainNotifier.isManualCheckRequested
        if (!enabled || !isTimeForCheck) {
            Logger.info(logTag, "checkWeather: enabled=$enabled, isTimeForCheck=$isTimeForCheck. Cancelling ...")
            return false
        }

        val isSilenceTime = rainNotifier.isInSilenceTime
        if (isSilenceTime) {
            Logger.info(logTag, "checkWeather: isSilenceTime=$isSilenceTime. Cancelling ...")
            return false
        }
        // Remote config can switch off weather requests for rain checks; returning false makes the
        // base class cancel the work future.
        if (!remoteConfig.getBoolean("rain_notification_checks_weather")) {
            Logger.info(logTag, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
            return false
        }

        return true
    }
}

private const val logTag = "RainCheckWeatherUpdateWorker"

/*
 * Shows the rain notification straight away, reports success and then clears the controller's
 * checking flag, with no waiting and no weather load.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.log.Logger
import com.google.common.util.concurrent.ListenableFuture
import core.DebugFlags
import app.host3.Host

/**
 * Run the notification work and call all necessary completion tasks.
 */
class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    private val notificationState = Host.shared.rainNotificationController

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("RainCheckWorker", "startWork")
        if (DebugFlags.showRainCheckToast) {
            Toast.makeText(this.applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }
        // The block runs inside getFuture, so the returned future is already complete with
        // success.
        return CallbackToFutureAdapter.getFuture { completer ->
            notificationState.showRainNotification()
            completer.set(Result.success())
            notificationState.isChecking = false
            // The block's return value serves only as the future's debug tag.
            this@NotificationWorker
        }
    }
}

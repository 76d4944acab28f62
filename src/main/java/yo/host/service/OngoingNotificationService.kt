package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.host3.Host
import core.HostTask
import core.Log

/**
 * The foreground service that keeps the ongoing notification shown while the app is in the
 * background; the notification itself comes from the host's [NotificationsController].
 */
class OngoingNotificationService : Service() {
    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Host.loadModel(HostTask { startNotifications() })
        return START_STICKY
    }

    private fun startNotifications() {
        val controller = checkNotNull(Host.notificationsController)
        try {
            startForeground(NotificationsController.NOTIFICATION_ID, controller.createNotification())
        } catch (e: IllegalStateException) {
            Log.error(e)
            stopSelf()
            Host.ongoingNotificationService?.onServiceStartFailed()
            return
        }
        if (!controller.isRunning) {
            controller.startNotifications()
        }
    }

    /**
     * The controller is stopped by [OngoingNotificationController] where it stops the service; a
     * controller still running took over as the standalone one, and posts again the notification
     * that went with the service's.
     */
    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
        val controller = Host.notificationsController
        if (controller?.isRunning == true) {
            controller.updateNotifications()
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        var isRunning = false
            private set
    }
}

/*
 * Receives a broadcast and dismisses the temperature leap notification by its fixed id; with a
 * null context it only logs.
 */
package yo.notification.valrefen

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.Logger

class CancelNotificationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("CancelValreFenNotificationReceiver", "onReceive")
        // Without a context no system service can be looked up.
        if (context == null) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id of the temperature leap notification
        notificationManager.cancel(33)
    }
}

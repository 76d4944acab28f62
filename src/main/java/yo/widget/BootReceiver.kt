/*
 * Passes the system boot-completed broadcast to Host's ongoing notification service when one
 * exists; broadcasts with no action or another action are only logged.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.Logger
import app.host3.Host

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.log("BootReceiver.onReceive()")
        val action = intent.action
        if (action == null) return
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            Host.shared.ongoingNotificationService?.onBootCompleted2()
        }
    }
}

/*
 * When the broadcast arrives, cancels the app's notification with id 32 through the system
 * NotificationManager.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("CancelNotificationReceiver", "onReceive");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one used when the notification was posted, or nothing is
        // cancelled.
        notificationManager.cancel(32);
    }
}

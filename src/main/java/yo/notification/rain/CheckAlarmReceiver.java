/*
 * On its broadcast, logs the event and passes a new rain CheckAlarmTask to Host.shared.loadModel.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.host3.Host;

import app.log.Logger;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("RainCheckAlarmReceiver", "onReceiver");
        Host.shared.loadModel(new CheckAlarmTask());
    }
}

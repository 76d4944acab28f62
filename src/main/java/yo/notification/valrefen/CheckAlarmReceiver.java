/*
 * On its broadcast, passes a new valrefen CheckAlarmTask to Host.shared.loadModel, without
 * logging.
 */
package yo.notification.valrefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.host3.Host;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    public CheckAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Host.shared.loadModel(new CheckAlarmTask());
    }
}

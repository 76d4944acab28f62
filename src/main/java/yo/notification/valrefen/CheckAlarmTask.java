/*
 * A task that, when run, calls onAlarm on the host's ValreFen notification controller.
 */
package yo.notification.valrefen;

import core.HostTask;

import app.host3.Host;

public final class CheckAlarmTask implements HostTask {
    CheckAlarmTask() {
    }

    @Override
    public void run() {
        Host.shared.getValreFenNotificationController().onAlarm();
    }
}

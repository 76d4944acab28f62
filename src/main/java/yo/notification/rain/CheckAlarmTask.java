/*
 * A task that, when run, calls onCheckAlarm on the host's rain notification controller.
 */
package yo.notification.rain;

import core.HostTask;

import app.host3.Host;

public final class CheckAlarmTask implements HostTask {
    CheckAlarmTask() {
    }

    @Override
    public void run() {
        Host.shared.getRainNotificationController().onCheckAlarm();
    }
}

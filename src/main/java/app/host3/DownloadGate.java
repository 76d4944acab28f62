/*
 * Decides whether downloads may run, from the app lifecycle state, the ongoing-notification
 * service and one remote-config flag. After attach(), every lifecycle state change fires
 * updateListener, which dispatches a payload-free signal on dispatcher so subscribers can ask
 * isDownloadAllowed again. Both checks read Host.shared, so it must be set up before either is
 * called.
 */
package app.host3;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.VoidEventListener;

import yo.host.service.OngoingNotificationController;
import yo.lib.mp.model.YoModel;

public class DownloadGate {
    public rs.lib.mp.event.Signal dispatcher = new rs.lib.mp.event.Signal();
    private VoidEventListener updateListener = new VoidEventListener() {
        @Override
        public void onEvent() {
            DownloadGate.this.dispatcher.dispatch(null);
        }
    };
    private rs.lib.mp.event.ObjectEventListener eventListener = value -> handleEvent((Event) value);

    private static void handleEvent(Event event) {
    }

    /**
     * Returns isForegroundState unless a started service is present and the remote flag is false.
     * For example, with the landscape state, a started service and the flag false, the result is
     * false; with the flag true, it is true.
     */
    public boolean isDownloadAllowed() {
        boolean isForegroundState = isForegroundState();
        OngoingNotificationController ongoingNotificationService = Host.shared.getOngoingNotificationService();
        // A running foreground service blocks downloads unless the remote config allows them
        if (isForegroundState && ongoingNotificationService != null && ongoingNotificationService.getServiceStarted()
                && !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2")) {
            return false;
        }
        return isForegroundState;
    }

    public boolean isForegroundState() {
        return Host.shared.getAppLifecycleCallbacks().state == ActivityLifecycleTracker.STATE_LANDSCAPE;
    }

    public void attach() {
        Host host = Host.shared;
        host.getAppLifecycleCallbacks().stateChanged.add(this.updateListener);
        OngoingNotificationController ongoingNotificationService = host.getOngoingNotificationService();
        // The change listener is added only when the service exists at attach time, so a service
        // created later is never observed.
        if (ongoingNotificationService != null) {
            ongoingNotificationService.getChangeEvent().add(this.eventListener);
        }
    }
}

/*
 * Global on/off switch kept in static state, with a MotionSignal that fires only when the value
 * actually changes.
 */
package app.download;

import rs.lib.mp.event.MotionSignal;

public final class EnableFlag {
    public static final EnableFlag INSTANCE = new EnableFlag();
    private static boolean enabled;
    private static MotionSignal event = new MotionSignal();

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        // An unchanged value returns early, so setting false before any true dispatches nothing.
        if (enabled == value) {
            return;
        }
        enabled = value;
        event.dispatch(null);
    }

    public final MotionSignal getEvent() {
        return event;
    }

    private EnableFlag() {
    }
}

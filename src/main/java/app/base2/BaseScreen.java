/*
 * Abstract screen base with a stateEvent signal and a readiness check; the controller's update
 * hook forwards to updateLayout, which subclasses override.
 */
package app.base2;

import app.ui.button.BaseController;

import rs.lib.mp.event.MotionSignal;

public abstract class BaseScreen extends BaseController {
    public final MotionSignal stateEvent = new MotionSignal();

    public abstract boolean isReady();

    public void start() {
    }

    /**
     * Lays the badge's parts out at each validation.
     */
    protected void updateLayout() {
    }

    @Override
    protected void update() {
        updateLayout();
    }
}

package animation;

import motion.ActivityRequest;
import rs.lib.mp.event.EventDispatcher;

public abstract class InterpolatedAnimator {
    private EventDispatcher interpolator;

    protected abstract void applyProgress(float f);

    public final void setProgress(float value) {
        ActivityRequest interpolator = this.interpolator;
        // Without an interpolator, the raw progress is applied unchanged.
        if (interpolator != null) {
            value = interpolator.getInterpolation(value);
        }
        applyProgress(value);
    }
}

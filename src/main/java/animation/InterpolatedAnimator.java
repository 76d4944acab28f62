/*
 * Maps a raw progress value through an optional time interpolator, then hands it to the subclass's
 * applyProgress; with no interpolator the value passes unchanged.
 */
package animation;

import android.animation.TimeInterpolator;

public abstract class InterpolatedAnimator {
    private TimeInterpolator interpolator;

    protected abstract void applyProgress(float f);

    public final void setProgress(float value) {
        TimeInterpolator interpolator = this.interpolator;
        if (interpolator != null) {
            value = interpolator.getInterpolation(value);
        }
        applyProgress(value);
    }
}

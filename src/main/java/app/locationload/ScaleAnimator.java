/*
 * Scales a view between its rest size and a selected size, optionally fading alpha between
 * restAlpha and 1 as well. animateTo picks a target progress of 0 or 1 and either applies it at
 * once or starts a TimeAnimator whose ticks ease progress from its current value through an
 * AccelerateDecelerateInterpolator over durationMs. setProgress maps progress onto scale and
 * alpha; alpha is also driven by a ViewPropertyAnimator whose reference is dropped when it ends.
 */
package app.locationload;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScaleAnimator implements TimeAnimator.TimeListener {
	private final Interpolator interpolator;
	private final int durationMs;
	private final float scaleDelta;
	private final TimeAnimator timeAnimator;
	private final View target;
	public boolean alphaEnabled;
	private ViewPropertyAnimator animator;
	private float progressDelta;
	private float startProgress;
	public float restAlpha;
	private float progress;

	public ScaleAnimator(View target, float scale, int durationMs) {
		super();
		this.alphaEnabled = false;
		this.restAlpha = 0.8F;
		this.progress = 0.0F;
		this.timeAnimator = new TimeAnimator();
		this.interpolator = new AccelerateDecelerateInterpolator();
		this.target = target;
		this.durationMs = durationMs;
		// Stores only the growth above 1; for example scale 1.2 gives 0.2, so progress 1 yields
		// 1.2.
		this.scaleDelta = scale - 1.0F;
		this.timeAnimator.setTimeListener(this);
	}

	static void setAnimator(ScaleAnimator owner, ViewPropertyAnimator animator) {
		owner.animator = animator;
	}

	private void stopTimer() {
		this.timeAnimator.end();
	}

	public void animateTo(boolean selected, boolean immediate) {
		// Ending the timer and cancelling the alpha animator first lets a new call start from
		// whatever progress the previous one reached.
		this.stopTimer();
		float targetProgress = selected ? 1.0F : 0.0F;
		float restAlpha = this.restAlpha;
		// With restAlpha 0.8, selected gives 0.8 + 0.2 * 1 = 1.0 and unselected stays at 0.8.
		float targetAlpha = restAlpha + (1.0F - restAlpha) * targetProgress;
		ViewPropertyAnimator current = this.animator;
		if (current != null) {
			current.cancel();
		}

		if (immediate) {
			this.setProgress(targetProgress);
			if (this.alphaEnabled) {
				this.target.setAlpha(targetAlpha);
			}

		} else {
			// When progress already equals the target, no animation is started.
			if (this.progress != targetProgress) {
				this.startProgress = this.progress;
				// Going from 0.3 to 1 sets startProgress 0.3 and progressDelta 0.7; any span, long
				// or short, takes the full durationMs.
				this.progressDelta = targetProgress - this.progress;
				this.timeAnimator.start();
				if (this.alphaEnabled) {
					this.animator = this.target.animate();
					this.animator.alpha(targetAlpha);
					this.animator.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Clears the stored animator so a later animateTo does not cancel one
							// that has already finished.
							ScaleAnimator.setAnimator(ScaleAnimator.this, null);
						}
					});
				}
			}

		}
	}

	// Progress 0..1 maps to a scale of 1..(1 + scaleDelta)
	public void setProgress(float progress) {
		this.progress = progress;
		float scale = this.scaleDelta * progress + 1.0F;
		this.target.setScaleX(scale);
		this.target.setScaleY(scale);
		if (this.alphaEnabled) {
			float restAlpha = this.restAlpha;
			this.target.setAlpha(restAlpha + progress * (1.0F - restAlpha));
		}

	}

	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		float fraction;
		// Once totalTime reaches durationMs the timer ends and the fraction is clamped to 1, so
		// progress lands exactly on its target.
		if (totalTime >= (long) this.durationMs) {
			this.timeAnimator.end();
			fraction = 1.0F;
		} else {
			// For example durationMs 200 and totalTime 50 give a fraction of 0.25.
			fraction = (float) ((double) totalTime / (double) this.durationMs);
		}

		TimeInterpolator timeInterpolator = this.interpolator;
		float interpolated = fraction;
		if (timeInterpolator != null) {
			interpolated = timeInterpolator.getInterpolation(fraction);
		}

		// At fraction 0.5 the interpolator returns 0.5, so a 0 to 1 run sets progress 0.5 and,
		// with scaleDelta 0.2, scale 1.1.
		this.setProgress(this.startProgress + interpolated * this.progressDelta);
	}
}

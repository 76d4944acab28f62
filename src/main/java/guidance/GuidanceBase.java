package guidance;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

/**
 * Base of the TV settings steps. A clicked action goes to {@link #onActionClicked}; the step then
 * closes unless {@link #shouldDismiss} says it is held open (a dialog decides later).
 */
public abstract class GuidanceBase extends GuidedStepSupportFragment {
	private boolean initialized;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialized = true;
	}

	/** The steps bring their own theme: the activities that show them have none for steps. */
	@Override
	public int onProvideTheme() {
		return androidx.leanback.R.style.Theme_Leanback_GuidedStep;
	}

	/** True once the step has made its actions. */
	public boolean isInitialized() {
		return initialized;
	}

	/** True when the step stays open after a click. */
	public abstract boolean shouldDismiss();

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		onActionClicked(action);
	}

	public void onActionClicked(GuidedAction action) {
		if (!shouldDismiss()) {
			finishStep();
		}
	}

	public void finishStep() {
		finishGuidedStepSupportFragments();
	}
}

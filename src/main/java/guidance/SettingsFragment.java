/*
 * Builds a guided step whose action ids are indexes into the titles, and on a click uses the same
 * index to choose which step fragment to add.
 */
package guidance;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Localizer;
import yo.app.R;

/**
 * The TV settings: one action for each settings step, which opens that step over this one.
 */
public class SettingsFragment extends GuidanceBase {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("Settings");
		return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		// This order must match the steps array in onActionClicked, because action id i opens
		// steps[i].
		String[] titles = {"Current weather", "Weather forecast", "Daydream", "About"};
		for (int i = 0; i < titles.length; ++i) {
			actions.add(new GuidedAction.Builder(this.getActivity()).id(i).title(Localizer.get(titles[i])).build());
		}
	}

	@Override
	public void onActionClicked(GuidedAction action) {
		// A new set of fragments is built on each click, and only the one at the clicked id is
		// added.
		GuidanceBase[] steps = {new ProviderSettingsFragment(), new ForecastSettingsFragment(), new DaydreamFragment(), new AboutFragment()};
		// The cast narrows the long action id to an array index.
		add(this.getParentFragmentManager(), steps[(int) action.getId()]);
	}

	@Override
	public boolean shouldDismiss() {
		return true;
	}
}

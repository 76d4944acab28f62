/*
 * A TV settings step that picks the forecast weather provider for the currently selected location.
 * onCreateActions builds one action per provider, all in one check set so the list works as a
 * radio group; the list depends on whether the location is in the USA. It also records the stored
 * provider id. A click maps the action id back to a list index and keeps the choice, with
 * "default" or an empty id stored as null. onStop writes a changed choice to WeatherManager and
 * re-applies the location.
 */
package guidance;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.weather.settings.ForecastSettingsViewModel;
import app.weather.settings.LocationWeatherSettings;
import app.weather.settings.ProviderInfo;

import core.DebugFlags;
import i18n.Localizer;
import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.weather.WeatherManager;

public class ForecastSettingsFragment extends GuidanceBase {
	/**
	 * The provider list; each action's id is its index here.
	 */
	private List providers;
	private LocationWeatherSettings weatherSource;
	private String savedForecastId;
	private String selectedForecastId;

	@Override
	public void onActionClicked(GuidedAction action) {
		DebugFlags flags = DebugFlags.INSTANCE;
		// Action ids are the loop indexes from onCreateActions, so they index providers directly.
		int index = (int) action.getId();
		String id = ((ProviderInfo) this.providers.get(index)).id;
		if ("default".equals(id) || "".equals(id)) {
			id = null;
		}

		this.selectedForecastId = id;
		super.onActionClicked(action);
	}

	@Override
	public void onStop() {
		// isInitialized is set in GuidanceBase.onCreate; without it nothing was built, so there is
		// nothing to save.
		if (!this.isInitialized()) {
			super.onStop();
		} else {
			if (this.savedForecastId != this.selectedForecastId) {
				String provider = this.selectedForecastId;
				// A null choice is stored as "default", the same id used when nothing was stored.
				if (provider == null) {
					provider = "default";
				}

				WeatherManager.setProviderId("forecast", provider);
				this.weatherSource.applyLocation();
			}

			super.onStop();
		}
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		this.weatherSource = new LocationWeatherSettings();
		this.weatherSource.selectCurrentLocation();
		LocationInfo info = this.weatherSource.getLocationInfo();
		boolean isUsa = info.isUsa();
		List items = ForecastSettingsViewModel.buildProviderItems(isUsa);
		String currentId = WeatherManager.getProviderId("forecast");
		// No stored id counts as "default", so the default row is checked in that case.
		if (currentId == null) {
			currentId = "default";
		}

		for (int i = 0; i < items.size(); ++i) {
			ProviderInfo provider = (ProviderInfo) items.get(i);

			Object desc = provider.message;
			// A missing message becomes an empty description.
			if (desc == null) {
				desc = "";
			}

			GuidedAction action = new GuidedAction.Builder(this.getActivity())
				.id(i)
				.title(provider.name)
				.checkSetId(1)
				.description(desc.toString())
				.build();

			// saved and selected ids are set only when some row matches the stored id; otherwise
			// they stay null.
			if (provider.id.equals(currentId)) {
				this.savedForecastId = currentId;
				this.selectedForecastId = currentId;
				action.setChecked(true);
			}

			actions.add(action);
		}

		// The list is stored after the loop, so indexes match the action ids.
		this.providers = items;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("Weather forecast");
		return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public boolean shouldDismiss() {
		return false;
	}
}

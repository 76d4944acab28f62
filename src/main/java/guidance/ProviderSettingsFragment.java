/*
 * A TV settings step for choosing the current-weather provider of the selected location, showing
 * each provider's temperature and weather icon once they are known. onCreateActions builds a
 * radio-style list with a progress icon per row and records the stored id. onStart launches one
 * load per provider. Each finished load, or a cache record that is already updated, rebuilds that
 * row through updateItem. A click records the choice, and shouldDismiss then closes the step,
 * offers a foreca forecast, or asks for confirmation when the location settings carry their own
 * provider. onStop cancels loading and writes a changed choice to WeatherManager.
 */
package guidance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.geo.PositionCalculator;
import app.host3.Host;
import app.weather.settings.ItemClickHandler;
import app.weather.settings.LocationWeatherSettings;
import app.weather.settings.ProviderInfo;
import app.weather.settings.ProviderListController;

import core.DebugFlags;
import core.Platform;

import icons.IconResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import i18n.Localizer;

import res.Drawables;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.task.Task3;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import time.TimeUtils;

import util.ListUtils;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

public class ProviderSettingsFragment extends GuidanceBase {
	/**
	 * Each action's id is its index in this list, which click handling, updateItem and the load
	 * listener rely on.
	 */
	private List providers;
	/**
	 * The stored "current" provider when the step opened, with "default" meaning none was stored.
	 * It stays null if no listed provider matched.
	 */
	private String savedProviderId;
	/**
	 * The chosen id, where null stands for "default"; map null back to "default" before comparing
	 * it with savedProviderId.
	 */
	private String selectedProviderId;
	private LocationWeatherSettings weatherSource;
	private PositionCalculator positionCalculator;
	private WeatherIconPicker iconPicker;
	/**
	 * Decided once in onCreateActions from the position at that moment and used for every icon
	 * picked afterwards.
	 */
	private boolean useNightIcons;
	/**
	 * Set by Yes on the forecast offer, so that a confirmed reset also resets the location's
	 * forecast provider.
	 */
	private boolean forecastEnabled;
	/**
	 * Set in onStop and cleared in onStart; while it is set, finished loads no longer rebuild
	 * rows.
	 */
	private boolean stopped;
	/**
	 * Parent of the per-provider loads. It is non-null while loading and cleared on finish or in
	 * onStop, so the next onStart can load again.
	 */
	private Task3 loadTask;
	private int selectedIndex;
	/**
	 * Gates the forecast offer in needsForecastPrompt; cancelling the offer sets it to true again.
	 */
	private boolean confirmPending = true;

	/**
	 * Writes the choice as the global "current" provider, with null written as "default". With
	 * resetParameters it first resets the location settings' "current" provider, and also their
	 * "forecast" provider once the forecast was switched on.
	 */
	private void saveProvider(boolean resetParameters) {
		String selected = this.selectedProviderId;
		if (resetParameters) {
			this.weatherSource.resetProvider("current");
			if (this.forecastEnabled) {
				this.weatherSource.resetProvider("forecast");
			}
		}

		String setId = selected;
		if (selected == null) {
			setId = "default";
		}

		WeatherManager.setProviderId("current", setId);
	}

	/**
	 * When the location settings carry their own "current" provider, this opens the confirm dialog
	 * and returns false. Otherwise it saves at once and returns true, meaning the caller may
	 * close.
	 */
	private boolean checkNeedsConfirm() {
		if (this.weatherSource.getProviderId("current") != null) {
			this.showProviderDialog();
			return false;
		} else {
			this.saveProvider(false);
			return true;
		}
	}

	private void startLoading() {
		if (this.loadTask == null) {
			this.loadTask = new Task3();
			Platform.getThreadController().checkThread();

			for (int i = 0; i < this.providers.size(); ++i) {
				ProviderInfo info = (ProviderInfo) this.providers.get(i);
				String locationId = this.weatherSource.getLocationInfo().getId();
				String providerId = info.id;
				// Requests use null for the default provider; the load listener maps a null
				// request back to the "default" row.
				if ("default".equals(providerId) || "".equals(providerId)) {
					providerId = null;
				}

				WeatherRequest request = new WeatherRequest(locationId, "current", providerId);
				request.setClientItem("tvCurrentProviders");
				WeatherCacheRecord record = WeatherManager.getCache().getRecord(request, false);
				// An already updated cache record fills the row right away instead of waiting for
				// its load.
				if (record != null && record.isUpdated()) {
					this.updateItem(i);
				}

				Task2 task = new WeatherLoadTask(request);
				// Each child load reports to loadListener, which rebuilds only its own row, in
				// whatever order the loads finish.
				task.onFinishSignal.add(this.loadListener);
				this.loadTask.add(task, true, "parallel");
			}

			// When the whole batch ends, finishListener drops loadTask so a later onStart can load
			// again.
			this.loadTask.onFinishSignal.add(this.finishListener);
			this.loadTask.start();
		}
	}

	/**
	 * Yes resets the location's own provider settings, saves the global choice and closes the
	 * step.
	 */
	private void onConfirmYes(DialogInterface dialog, int which) {
		saveProvider(true);
		finishStep();
	}

	/**
	 * No keeps the location settings, saves only the global choice and closes the step.
	 */
	private void onConfirmNo(DialogInterface dialog, int which) {
		saveProvider(false);
		finishStep();
	}

	/**
	 * Accepting the offer sets the forecast provider to foreca, then runs the same confirm check.
	 * The step closes here only when no confirm dialog opened; otherwise that dialog's buttons
	 * close it.
	 */
	private void onForecastYes(DialogInterface dialog, int which) {
		forecastEnabled = true;
		WeatherManager.setProviderId("forecast", "foreca");
		if (checkNeedsConfirm()) {
			finishStep();
		}
	}

	private void onForecastNo(DialogInterface dialog, int which) {
		if (checkNeedsConfirm()) {
			finishStep();
		}
	}

	/**
	 * Backing out of the offer leaves the step open and allows the offer again on the next click.
	 */
	private void onDialogCancel(DialogInterface dialog) {
		confirmPending = true;
	}

	/**
	 * True for the foreca or foreca-nowcasting choices while the forecast provider is not foreca
	 * yet, and only while confirmPending is set.
	 */
	private boolean needsForecastPrompt() {
		if (!confirmPending) {
			return false;
		} else {
			return ("foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId)) && !"foreca".equals(WeatherManager.getProviderId("forecast"));
		}
	}

	private void showProviderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// The message names the row at selectedIndex and the city of the selected location.
		String target = ((ProviderInfo) providers.get(selectedIndex)).name;
		String text = weatherSource.getCityLocationInfo().getName();

		builder.setMessage(Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", target, text));
		builder.setPositiveButton(Localizer.get("Yes"), (dialog, id) -> {
			onConfirmYes(dialog, id);
		});
		builder.setNegativeButton(Localizer.get("No"), (dialog, id) -> {
			onConfirmNo(dialog, id);
		});

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// -1 is DialogInterface.BUTTON_POSITIVE, so Yes takes focus for remote navigation.
				dialog.getButton(-1).requestFocus();
			}
		});
		dialog.show();
	}

	private void showForecastDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		String target = WeatherManager.getProviderName("foreca");

		builder.setMessage(Localizer.format("Receive Weather Forecast from \"{0}\" as well?", target));
		builder.setPositiveButton(Localizer.get("Yes"), (dialog, id) -> {
			onForecastYes(dialog, id);
		});
		builder.setNegativeButton(Localizer.get("No"), (dialog, id) -> {
			onForecastNo(dialog, id);
		});
		// Only this dialog handles cancel; cancelling rearms the offer through onDialogCancel.
		builder.setOnCancelListener(d -> onDialogCancel(d));

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(-1).requestFocus();
			}
		});
		dialog.show();
	}

	/**
	 * Returning true holds the step open while a dialog decides. For example, picking foreca while
	 * the forecast provider is something else opens the forecast offer and returns true. A
	 * location with its own provider opens the confirm dialog and also returns true. Otherwise the
	 * choice is saved and false lets GuidanceBase close the step.
	 */
	@Override
	public boolean shouldDismiss() {
		// A value compare between ids, with null read as "default"; no change keeps the step open.
		if (!Objects.equals(savedProviderId, selectedProviderId == null ? "default" : selectedProviderId)) {
			if (needsForecastPrompt()) {
				showForecastDialog();

				return true;
			} else return !checkNeedsConfirm();
		} else {
			// An unchanged choice returns false, so GuidanceBase closes the step with nothing
			// saved here.
			return false;
		}
	}

	/**
	 * Rebuilds one row as a new action that keeps its title, with the cached temperature as
	 * description and a weather icon. Without loaded weather the description is empty and the
	 * no-weather icon stays.
	 */
	private void updateItem(int index) {
		Platform.getThreadController().checkThread();
		ProviderInfo info = (ProviderInfo) this.providers.get(index);
		GuidedAction oldAction = (GuidedAction) this.getActions().get(index);
		String title = oldAction.getTitle().toString();
		String subtitle = info.name;
		int resourceId = Drawables.noWeatherIcon;
		Drawable drawable = null;

		ItemClickHandler clickHandler = new ItemClickHandler();
		int nativePrecipIconOffset = IconResources.INSTANCE.iconBase();
		WeatherCache cache = WeatherManager.getCache();
		LocationInfo location = this.weatherSource.getLocationInfo();
		String providerId = info.id;
		// As in startLoading, "default" and empty ids are turned into null here.
		if ("default".equals(providerId) || "".equals(providerId)) {
			providerId = null;
		}

		WeatherRequest request = new WeatherRequest(location.getId(), "current", providerId);

		WeatherCacheRecord record = cache.getRecord(request, false);
		if (record != null && record.isWeatherLoaded()) {
			MomentWeather weather = ((CurrentWeatherRecord) record).getWeather();
			clickHandler.temperature = WeatherUtil.formatTemperature(weather, false, false);
			// The icon id is the base from IconResources plus an offset picked from the weather
			// and from day or night.
			resourceId = this.iconPicker.pickNativeIconOffset(weather, this.useNightIcons) + nativePrecipIconOffset;
			subtitle = WeatherUtil.formatTemperature(weather, true, false);
		} else {
			subtitle = "";
		}

		ArrayList actions = new ArrayList<>(this.getActions());
		GuidedAction action = new GuidedAction.Builder(this.getActivity())
			.id(index)
			.title(title)
			.checkSetId(1)
			.description(subtitle)
			.build();

		if (resourceId > 0) {
			// mutate gives this drawable its own state, so the tint and alpha do not carry over to
			// other uses of the resource.
			drawable = ContextCompat.getDrawable(this.getActivity(), resourceId).mutate();
			// -1 is opaque white, 0xFFFFFFFF, and SRC_ATOP paints the icon's shape in it.
			drawable.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
			// 204 out of 255 leaves the icon at 80% opacity.
			drawable.setAlpha(204);
			action.setIcon(drawable);
		}

		// The check follows the current choice, with null read as "default", so a rebuilt row
		// keeps its radio state.
		if (info.id.equals(this.selectedProviderId == null ? "default" : this.selectedProviderId)) {
			action.setChecked(true);
		}

		actions.set(index, action);
		this.setActions(actions);
	}

	/**
	 * Counts as night when the position computed for the location at that time has a negative
	 * elevation.
	 */
	public boolean isNightTime(long time, LocationInfo info) {
		PositionCalculator calculator = this.getPositionCalculator();

		calculator.setTime(time);
		double elevation = calculator.getPosition(info.getEarthPosition()).elevation;
		return elevation < 0.0;
	}

	public PositionCalculator getPositionCalculator() {
		if (this.positionCalculator == null) {
			this.positionCalculator = new PositionCalculator();
		}

		return this.positionCalculator;
	}

	/**
	 * Maps the action id back to a provider index and stores the choice, with "default" and empty
	 * ids as null. GuidanceBase then asks shouldDismiss.
	 */
	@Override
	public void onActionClicked(GuidedAction action) {
		DebugFlags flags = DebugFlags.INSTANCE;
		int index = (int) action.getId();
		String id = ((ProviderInfo) this.providers.get(index)).id;

		String selectedProviderId = id;
		if ("default".equals(id) || "".equals(id)) {
			selectedProviderId = null;
		}

		this.selectedProviderId = selectedProviderId;
		this.selectedIndex = index;
		super.onActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// When onCreate did not run, no actions or settings exist to load for.
		if (!this.isInitialized()) {
			return;
		}

		this.stopped = false;
		this.startLoading();
	}

	/**
	 * Every initialized path cancels loading and sets stopped. Only a choice that differs from the
	 * stored id is written as "current", followed by applyLocation.
	 */
	@Override
	public void onStop() {
		if (!this.isInitialized()) {
			super.onStop();
		} else if (Objects.equals(this.savedProviderId, this.selectedProviderId == null ? "default" : this.selectedProviderId)) {
			Task2 task = this.loadTask;
			if (task != null) {
				task.cancel();
				this.loadTask = null;
			}

			this.stopped = true;
			super.onStop();
		} else {
			String provider = this.selectedProviderId;
			if (provider == null) {
				provider = "default";
			}

			WeatherManager.setProviderId("current", provider);
			this.weatherSource.applyLocation();
			Task2 task = this.loadTask;
			if (task != null) {
				task.cancel();
				this.loadTask = null;
			}

			this.stopped = true;
			super.onStop();
		}
	}

	/**
	 * Builds one radio-style row per provider, with a progress icon until its weather arrives. It
	 * also fixes the location, the icon picker and day or night for the whole step.
	 */
	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		this.weatherSource = new LocationWeatherSettings();
		this.weatherSource.selectCurrentLocation();
		this.iconPicker = new WeatherIconPicker();

		long moment = TimeUtils.now();
		LocationInfo info = this.weatherSource.getLocationInfo();
		// A location is required, because isNightTime and every load read from it.
		Objects.requireNonNull(info);

		this.useNightIcons = this.isNightTime(moment, info);
		List items = ProviderListController.createProviderInfos();
		String currentId = WeatherManager.getProviderId("current");
		if (currentId == null) {
			currentId = "default";
		}

		for(int i = 0; i < items.size(); ++i) {
			ProviderInfo provider = (ProviderInfo) items.get(i);
			// A provider message is appended to the title in parentheses, as in "Name ( message
			// )".
			String desc =
				provider.message == null
					? ""
					: " ( " + provider.message.toString() + " )";

			GuidedAction action = new GuidedAction.Builder(this.getActivity())
				.id(i)
				.title(provider.name + desc)
				.checkSetId(1)
				.description("")
				.build();

			// Ids are compared as stored, so the "default" row matches when nothing was stored.
			if (provider.id.equals(currentId)) {
				this.savedProviderId = currentId;
				this.selectedProviderId = currentId;
				this.selectedIndex = i;
				action.setChecked(true);
			}

			Drawable icon = ContextCompat.getDrawable(this.requireActivity(), R.drawable.progress_drawable);
			action.setIcon(icon);
			actions.add(action);
		}

		// The list is stored after the loop, so indexes match the action ids.
		this.providers = items;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("Current weather");
		return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp));
	}

	/**
	 * Clears loadTask when the whole batch finishes; onEvent only casts the event and forwards it.
	 */
	private ObjectEventListener finishListener = new ObjectEventListener() {
		public void onFinish(Event event) {
			if (finishListener != null && loadTask != null) {
				loadTask.onFinishSignal.remove(finishListener);
				loadTask = null;
			}
		}

		@Override
		public void onEvent(Object e) {
			onFinish((Event) e);
		}
	};

	/**
	 * Per-provider finish handler. It finds the row whose id matches the request, where a null
	 * request id matches the "default" row, and rebuilds that row.
	 */
	private ObjectEventListener loadListener = new ObjectEventListener() {
		public void onTaskEvent(TaskEvent e) {
			if (!stopped) {
				WeatherLoadTask task = (WeatherLoadTask) e.getTask();
				// Detaches from the finished child, so each child updates its row once.
				task.onFinishSignal.remove(this);
				WeatherRequest request = task.getRequest();
				int index = ListUtils.indexOf(providers, new ListUtils.Matcher() {
					@Override
					protected boolean matches() {
						if (request.getProviderId() == null) {
							return "default".equals(((ProviderInfo) this.item).id);
						} else {
							return ((ProviderInfo) this.item).id.equals(request.getProviderId());
						}
					}
				});
				updateItem(index);
			}
		}

		@Override
		public void onEvent(Object e) {
			onTaskEvent((TaskEvent) e);
		}
	};
}

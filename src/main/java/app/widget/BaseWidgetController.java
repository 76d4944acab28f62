/*
 * Base controller for home-screen weather widgets that fills a RemoteViews with the location
 * title, the formatted temperature and a weather icon, then pushes it to AppWidgetManager.
 * Subclasses supply the view ids and the createRemoteViews result, which updateViews sends out
 * unless it is null. onStart requests a first update and subscribes to change events from the
 * location model and from the host's widget selection controller, and onDispose unsubscribes them.
 * Every trigger only calls requestUpdate, so the actual redraw runs through updateViews.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.host3.Host;

import app.log.Logger;

import app.widget.remoteviews.RemoteViewUtil;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import textsize.TextSizeCalculator;

import app.widget2.WidgetRemoteViews;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetRepository;

public abstract class BaseWidgetController extends WidgetController {
    /**
     * The listeners are kept as fields because removeListener in onDispose needs the very objects
     * that onStart added.
     */
    private ObjectEventListener modelChangeListener;
    private ObjectEventListener settingsChangeListener;

    public BaseWidgetController(Context context, WidgetInfo widgetRepository, String logName) {
        super(context, widgetRepository, logName);
        this.modelChangeListener = event -> onModelChanged((Event) event);
        this.settingsChangeListener = event -> onSettingsChanged((Event) event);
        // This hook runs inside the base constructor, so a subclass override runs before that
        // subclass's own fields and constructor body are set up.
        onInitState(getWidgetOptions());
    }

    private void onModelChanged(Event event) {
        requestUpdate();
    }

    private void onSettingsChanged(Event event) {
        requestUpdate();
    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        requestUpdate();
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        if (locationRef == null) {
            return;
        }
        if (!isAutoRefreshEnabled()) {
            return;
        }
        // Only an intent carrying a locationId string extra opens the app, and only when a
        // location is bound and auto refresh is on; both arguments are passed as null.
        if (intent.getExtras().getString("locationId") == null) {
            return;
        }
        openAppForLocation(null, null);
    }

    /**
     * scale is the widget width in pixels, as passed by the subclasses. The method returns null
     * when no LocationInfo is cached for the resolved location id, and updateViews then skips the
     * update.
     */
    protected RemoteViews buildWidgetViews(int scale, int layoutResourceId) {
        String locationId = locationRef.getLocation().getResolvedId();
        LocationInfo locationInfo = LocationInfoCache.get(locationId);
        if (locationInfo == null) {
            Logger.warn(getLogName(), "info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        MomentWeather weather = locationRef.getModel().weather;
        if (Logger.debugEnabled) {
            Logger.debug(getLogName(), "location name=" + locationInfo.formatTitleWithSubtitle());
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutResourceId);
        ViewIds ids = createViewIds();
        WidgetRepository repository = getTheme();
        // Under the device theme no background is applied, so the layout keeps its own.
        if (repository.mode != WidgetRepository.ThemeMode.THEME_DEVICE) {
            WidgetRemoteViews.applyWidgetBackground(rv, ids.backgroundId, getTheme(), locationRef.isShowControls());
        }
        rv.setTextViewText(ids.locationNameId, locationInfo.formatTitle());
        applyThemeColor(rv, ids.locationNameId);
        String temperature = WeatherUtil.formatTemperature(weather, false, false);
        rv.setTextViewText(ids.temperatureId, temperature);
        // Only widgets whose provider id is 1 get a temperature size computed from the temperature
        // text and scale; the others keep the size set in the layout.
        if (locationRef.getWidgetInfo().providerId == 1) {
            TextSizeCalculator secondaryFont = new TextSizeCalculator();
            secondaryFont.temperature = temperature;
            secondaryFont.scale = scale;
            secondaryFont.prepare();
            int fontSize = secondaryFont.build();
            RemoteViewUtil.setSecondaryTextSize(rv, ids.temperatureId, fontSize);
        }
        applyThemeColor(rv, ids.temperatureId);
        String iconName = repository.getIconName(context);
        WidgetRemoteViews.applyWeatherIcon(rv, ids.weatherIconId, iconName, locationRef.getModel());
        // The click intent is set on the background view, so a tap anywhere on the widget opens
        // the location.
        PendingIntent intent = createLocationPendingIntent();
        rv.setOnClickPendingIntent(ids.backgroundId, intent);
        return rv;
    }

    protected abstract ViewIds createViewIds();

    /**
     * The device theme counts as bold, so layout selection in subclasses reaches the device-theme
     * layouts only through their bold branch.
     */
    protected boolean isBoldTheme() {
        WidgetRepository repository = getTheme();
        return repository.bold || repository.mode == WidgetRepository.ThemeMode.THEME_DEVICE;
    }

    protected void onInitState(Bundle bundle) {
    }

    @Override
    protected void onDispose() {
        locationRef.getModel().onChange.removeListener(modelChangeListener);
        Host.shared.getWidgetSelectionController().onChange.removeListener(settingsChangeListener);
    }

    @Override
    protected void onStart() {
        // The update is requested before subscribing, so the widget is drawn once even if no
        // change event ever fires.
        requestUpdate();
        this.locationRef.getModel().onChange.addListener(this.modelChangeListener);
        Host.shared.getWidgetSelectionController().onChange.addListener(this.settingsChangeListener);
    }

    @Override
    protected void updateViews() {
        if (Host.shared.getWidgetSelectionController() == null) {
            return;
        }
        // A null result leaves the widget showing its previous views.
        RemoteViews remoteViews = createRemoteViews();
        if (remoteViews == null) {
            return;
        }
        AppWidgetManager
                .getInstance(context)
                .updateAppWidget(getWidgetId(), remoteViews);
    }

    /**
     * Holder for the view ids that buildWidgetViews writes to; an id a subclass leaves unset stays
     * 0.
     */
    protected class ViewIds {
        public int backgroundId;
        public int locationNameId;
        public int temperatureId;
        public int weatherIconId;

        public ViewIds() {
        }
    }
}

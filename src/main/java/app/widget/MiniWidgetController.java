/*
 * Controller for the mini widget, which shows the location name, the temperature and an icon in a
 * regular, bold or device-theme layout. The constructor adds an orientation listener to Host that
 * requests an update, and onDispose removes it before the base cleanup. createRemoteViews builds
 * one view set per reported size on API 31 and later and merges them into one; otherwise it builds
 * a single set from the width that fits the current orientation.
 */
package app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import display.WidgetSizeUtils;

import app.host3.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.widget3.WidgetOptions;

import responsive.RemoteViewsMerger;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetRepository;

public class MiniWidgetController extends BaseWidgetController {
    private final Host.OrientationListener settingsListener;

    public MiniWidgetController(Context context, WidgetInfo repository) {
        super(context, repository, "MiniWidgetController");
        this.settingsListener = landscape -> {
            onOrientationChanged(landscape);
        };
        // Registered after super returns, so it is not yet in place while the base constructor
        // calls onInitState.
        Host.shared.addOrientationListener(this.settingsListener);
    }

    private void onOrientationChanged(boolean value) {
        requestUpdate();
    }

    @Override
    protected ViewIds createViewIds() {
        ViewIds ids = new ViewIds();
        // The same four ids are used by every mini layout that selectLayout can return.
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        return ids;
    }

    @Override
    public RemoteViews createRemoteViews() {
        Bundle options  = getWidgetOptions();
        WidgetOptions widgetOptions = new WidgetOptions(options);
        List<SizeF> sizes = widgetOptions.getSizes();
        // On Android 12+ one layout is built for every reported widget size.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            RemoteViews remoteViews;
            for(SizeF size : sizes) {
                // The width in dp is converted to pixels and rounded for use as the scale; the
                // layout does not depend on the size.
                remoteViews = buildWidgetViews(Math.round(WidgetSizeUtils.dpToPx(context, size.getWidth())), selectLayout());
                if (getTheme().mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
                    // Under the device theme, each built view set is nested inside the root of
                    // empty_layout before it goes into the map.
                    RemoteViews emptyViews = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                    // A redraw is reapplied over the shown views: the views it adds replace the old ones.
                    emptyViews.removeAllViews(R.id.empty_layout_root);
                    emptyViews.addView(R.id.empty_layout_root, remoteViews);
                    remoteViews = emptyViews;
                }
                // Keys are SizeF values, so two equal reported sizes leave only the last view set.
                map.put(size, remoteViews);
            }
            return RemoteViewsMerger.merge(map);
        }
        // Fallback: the portrait width comes from minWidth and the landscape width from maxWidth.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return buildWidgetViews(WidgetSizeUtils.dpToPxInt(context, portrait ? widgetOptions.minWidth : widgetOptions.maxWidth), selectLayout());
    }

    @Override
    protected void onDispose() {
        // Removed first so that no orientation callback requests an update while the base
        // listeners are being torn down.
        Host.shared.removeOrientationListener(this.settingsListener);
        super.onDispose();
    }

    /**
     * Non-bold gives mini_widget_layout, bold gives the bold layout, and the device theme, which
     * isBoldTheme counts as bold, replaces that with the device-theme layout.
     */
    protected int selectLayout() {
        int layoutResourceId = R.layout.mini_widget_layout;
        if (this.isBoldTheme()) {
            layoutResourceId = R.layout.mini_widget_layout_bold;
            if (getTheme().mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
                layoutResourceId = R.layout.mini_widget_layout_device_theme;
            }
        }
        return layoutResourceId;
    }
}

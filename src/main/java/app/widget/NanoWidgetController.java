/*
 * Controller for the nano widget, which shows the location name, the temperature and an icon, and
 * also picks its layout by height. Like the mini controller, it registers an orientation listener
 * in the constructor that requests updates, and removes it in onDispose. On API 31 and later it
 * builds one view set per reported size, sized by width and laid out by height; otherwise it uses
 * the orientation-dependent width and height from the widget options.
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

public class NanoWidgetController extends BaseWidgetController {
    private final Host.OrientationListener settingsListener;

    public NanoWidgetController(Context context, WidgetInfo widgetRepository) {
        super(context, widgetRepository, "NanoWidgetController");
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
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        return ids;
    }

    @Override
    public RemoteViews createRemoteViews() {
        Bundle options = getWidgetOptions();
        WidgetOptions widgetOptions = new WidgetOptions(options);
        List<SizeF> sizes = widgetOptions.getSizes();
        // On Android 12+ one layout is built for every reported widget size.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            RemoteViews remoteViews;
            for(SizeF size : sizes) {
                // The width is converted to pixels for scale, but the height is only rounded and
                // stays in dp, so the 68 threshold in selectLayout compares dp values.
                remoteViews = buildWidgetViews(Math.round(WidgetSizeUtils.dpToPx(context, size.getWidth())), selectLayout(Math.round(size.getHeight())));
                if (getTheme().mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
                    // Under the device theme, the built views are nested inside the root of
                    // empty_layout before they are stored by size.
                    RemoteViews emptyViews = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                    // A redraw is reapplied over the shown views: the views it adds replace the old ones.
                    emptyViews.removeAllViews(R.id.empty_layout_root);
                    emptyViews.addView(R.id.empty_layout_root, remoteViews);
                    remoteViews = emptyViews;
                }
                map.put(size, remoteViews);
            }
            return RemoteViewsMerger.merge(map);
        }
        int orientation = context.getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Fallback pairs portrait with minWidth and maxHeight, and landscape with maxWidth and
        // minHeight; these option values are in dp, like the SizeF heights above.
        return buildWidgetViews(WidgetSizeUtils.dpToPxInt(context, portrait ? widgetOptions.minWidth : widgetOptions.maxWidth), selectLayout(portrait ? widgetOptions.maxHeight : widgetOptions.minHeight));
    }

    @Override
    protected void onDispose() {
        Host.shared.removeOrientationListener(this.settingsListener);
        super.onDispose();
    }

    /**
     * Example: a height of 72 with a bold non-device theme gives nano_widget_layout_58_bold, while
     * a height of 60 under the device theme gives nano_widget_layout_device_theme. Here
     * createViewIds returns a new object, so only the size test decides.
     */
    protected int selectLayout(int size) {
        // Heights of 68 and more use the "_58" layouts.
        boolean large = size >= 68;
        int layoutResourceId = R.layout.nano_widget_layout;
        if (this.createViewIds() != null && large) {
            layoutResourceId = R.layout.nano_widget_layout_58;
        }
        // The bold branch overrides the regular choice made above, so the size test must be
        // repeated inside it.
        if (this.isBoldTheme()) {
            layoutResourceId = R.layout.nano_widget_layout_bold;
            if (getTheme().mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
                layoutResourceId = R.layout.nano_widget_layout_device_theme;
            }
            if (this.createViewIds() != null && large) {
                layoutResourceId = R.layout.nano_widget_layout_58_bold;
                if (getTheme().mode == WidgetRepository.ThemeMode.THEME_DEVICE) {
                    layoutResourceId = R.layout.nano_widget_layout_58_device_theme;
                }
            }
        }
        return layoutResourceId;
    }
}

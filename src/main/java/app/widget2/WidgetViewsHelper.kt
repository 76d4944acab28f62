package app.widget2

import android.view.View
import android.widget.RemoteViews
import yo.app.R
import yo.widget.WidgetRepository

/**
 * Styles a widget's views after the widgets' theme.
 */
object WidgetViewsHelper {
    /** The background in the theme's colours (the layout's own with the device theme); the refresh button is hidden while refreshing. */
    fun applyTheme(views: RemoteViews, theme: WidgetRepository, refreshing: Boolean) {
        if (theme.mode != WidgetRepository.ThemeMode.THEME_DEVICE) {
            WidgetRemoteViews.applyWidgetBackground(views, R.id.widget_background, theme, false)
        }
        views.setViewVisibility(R.id.btn_refresh, if (refreshing) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Without controls (the widget settings' "Show controls" off) the refresh and configure buttons
     * are gone; with them the configure button shows again (views are reapplied over the old ones).
     */
    fun applyControls(views: RemoteViews, showControls: Boolean) {
        views.setViewVisibility(R.id.btn_configuration, if (showControls) View.VISIBLE else View.GONE)
        if (!showControls) views.setViewVisibility(R.id.btn_refresh, View.GONE)
    }
}

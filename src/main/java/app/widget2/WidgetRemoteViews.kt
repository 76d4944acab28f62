/*
 * Applies widget styling to RemoteViews: a background drawable with alpha and tint, a weather icon
 * for a moment, and tinting and dimming of the configuration and refresh buttons. Colors, alpha,
 * corner style and theme are read from WidgetRepository. One shared WeatherIconPicker maps weather
 * and night state to an icon offset.
 */
package app.widget2

import android.view.View
import android.widget.RemoteViews
import app.widget.remoteviews.RemoteViewUtil
import icons.IconResources
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.widget.WidgetRepository

object WidgetRemoteViews {
    private val iconPicker = WeatherIconPicker()

    @JvmStatic
    fun applyWidgetBackground(remoteViews: RemoteViews, viewId: Int, widgetInfos: WidgetRepository, highlighted: Boolean) {
        // Clears the view's own background color so only the drawable set below is visible.
        remoteViews.setInt(viewId, "setBackgroundColor", 0)
        val bgResId: Int = if (widgetInfos.roundedCorners) {
            R.drawable.small_widget_background
        } else {
            R.drawable.small_widget_square_background
        }
        remoteViews.setImageViewResource(viewId, bgResId)
        var alpha = widgetInfos.getBackgroundAlpha()
        var argb = widgetInfos.backgroundColor
        // Highlighting replaces the stored alpha and color with fixed values.
        if (highlighted) {
            alpha = 0.8f
            argb = -15630671
        }
        // Converts 0..1 alpha to 0..255, so 0.8 becomes 204.
        RemoteViewUtil.setImageAlpha(remoteViews, viewId, (alpha * 255).toInt())
        // Forces the tint's alpha byte to 0xff, so transparency comes only from the image alpha
        // set above.
        RemoteViewUtil.setColorFilter(remoteViews, viewId, argb or 0xff000000.toInt())
    }

    @JvmStatic
    fun applyWeatherIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, momentModel: MomentModel) {
        val weather = momentModel.weather
        // INVISIBLE rather than GONE keeps the icon's space in the layout when there is no weather
        // or it has expired.
        val visibility = if (weather.have && !weather.isExpired) View.VISIBLE else View.INVISIBLE
        remoteViews.setViewVisibility(viewId, visibility)
        if (visibility != View.VISIBLE) {
            return
        }

        val isNight = momentModel.isNight()
        // The icon index is the resource base plus the offset the picker chose.
        IconResources.setIcon(remoteViews, viewId, iconSetId, IconResources.iconBase() + pickIconOffset(weather, isNight))
    }

    @JvmStatic
    fun applyThemeButtons(remoteViews: RemoteViews, widgetInfos: WidgetRepository, dimmed: Boolean) {
        val textColor = widgetInfos.textColor
        // The device theme leaves both button icons untinted.
        if (widgetInfos.theme != WidgetRepository.ThemeMode.THEME_DEVICE) {
            RemoteViewUtil.setColorFilter(remoteViews, R.id.iv_configuration, textColor)
            RemoteViewUtil.setColorFilter(remoteViews, R.id.iv_refresh, textColor)
        }

        // 51 is 20% of 255, so a dimmed refresh button is mostly transparent.
        val alpha = if (dimmed) 51 else 255
        RemoteViewUtil.setImageAlpha(remoteViews, R.id.iv_refresh, alpha)
    }

    /**
     * Returns the picker's native icon offset for the weather and night flag; -1 is passed through
     * as is.
     */
    fun pickIconOffset(weather: MomentWeather, isNight: Boolean): Int {
        val offset = iconPicker.pickNativeIconOffset(weather, isNight)
        if (offset == -1) {
            return offset
        }
        return offset
    }
}

package icons

import android.widget.RemoteViews
import yo.app.R

/**
 * The native weather icon set: its drawables follow each other in [yo.lib.mp.model.weather.icon.WeatherIcon]
 * order, so an icon's resource id is [iconPrefix] plus its index.
 */
object IconResources {
    val iconPrefix = R.drawable.weather_clear_day

    /** The help's icon for a wrong location. */
    val locationWrong = R.drawable.ic_location_marker

    /** The first drawable of the weather icon set. */
    fun iconBase(): Int = iconPrefix

    /** Shows the icon drawable [iconId] of the set [iconSetId] in the RemoteViews image [viewId]. */
    fun setIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconId: Int) {
        remoteViews.setImageViewResource(viewId, iconId)
    }
}

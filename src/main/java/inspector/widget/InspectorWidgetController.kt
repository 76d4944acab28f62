/*
 * Gives the base widget controller the view ids of the inspector layout and builds its RemoteViews
 * at the layout's minimum width. The base class calls createViewIds and createRemoteViews, so each
 * id set here should name a view in R.layout.inspector_widget_layout.
 */
package inspector.widget

import android.content.Context
import android.widget.RemoteViews
import app.widget.BaseWidgetController
import display.WidgetSizeUtils
import yo.app.R
import yo.widget.WidgetInfo

/**
 * The inspector widget: the location's name, temperature and weather icon.
 */
class InspectorWidgetController(context: Context, info: WidgetInfo) : BaseWidgetController(context, info, "InspectorWidgetController") {
    override fun createViewIds(): ViewIds {
        val ids = ViewIds()
        ids.backgroundId = R.id.widget_background
        ids.locationNameId = R.id.location_name
        ids.temperatureId = R.id.temperature
        ids.weatherIconId = R.id.weather_icon
        return ids
    }

    override fun createRemoteViews(): RemoteViews {
        // The minimum width is read as a dp value and converted to whole pixels before the views
        // are built.
        val width = WidgetSizeUtils.getDimension(context, R.dimen.inspector_widget_min_width)
        return buildWidgetViews(WidgetSizeUtils.dpToPxInt(context, width), R.layout.inspector_widget_layout)
    }
}

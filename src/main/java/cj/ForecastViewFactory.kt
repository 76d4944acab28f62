package cj

import app.host3.Host
import yo.widget.WidgetInfo
import yo.widget.WidgetRepository

/**
 * Makes the forecast views of the forecast and clock widgets.
 */
object ForecastViewFactory {
    /** The look of a widget's forecast: the widgets' theme. */
    fun createTheme(repository: WidgetRepository, info: WidgetInfo): WidgetRepository = repository

    /** A forecast view over the moment of the placed widget [info] names. */
    fun create(theme: WidgetRepository, info: WidgetInfo): ForecastView {
        val controller = checkNotNull(Host.shared.widgetHelper.getController(info.widgetId))
        val view = ForecastView(controller.locationRef.getModel())
        view.setTheme(createTheme(theme, info))
        view.setCustomInfo(info)
        return view
    }
}

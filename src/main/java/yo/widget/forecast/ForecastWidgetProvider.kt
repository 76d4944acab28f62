package yo.widget.forecast

import android.appwidget.AppWidgetProvider

/**
 * The home-screen provider of the forecast widget; its views' update intents are addressed to it.
 */
class ForecastWidgetProvider : AppWidgetProvider()

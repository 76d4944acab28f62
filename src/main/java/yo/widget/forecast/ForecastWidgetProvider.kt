package yo.widget.forecast

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the forecast widget; its views' update intents are addressed to it.
 */
class ForecastWidgetProvider : HostWidgetProvider(3)

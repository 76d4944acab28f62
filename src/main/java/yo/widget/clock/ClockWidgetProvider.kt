package yo.widget.clock

import android.appwidget.AppWidgetProvider

/**
 * The home-screen provider of the clock widget; its views' update intents are addressed to it.
 */
class ClockWidgetProvider : AppWidgetProvider()

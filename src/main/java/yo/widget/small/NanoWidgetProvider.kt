package yo.widget.small

import android.appwidget.AppWidgetProvider

/**
 * The home-screen provider of the nano widget; widget update intents are addressed to it.
 */
class NanoWidgetProvider : AppWidgetProvider()

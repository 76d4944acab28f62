package yo.widget.clock

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the clock widget; its views' update intents are addressed to it.
 */
class ClockWidgetProvider : HostWidgetProvider(5)

package yo.widget.clock

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the small clock widget; its views' update intents are addressed to it.
 */
class ClockSmallWidgetProvider : HostWidgetProvider(6)

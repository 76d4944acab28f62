package yo.widget.small

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the nano widget; widget update intents are addressed to it.
 */
class NanoWidgetProvider : HostWidgetProvider(2)

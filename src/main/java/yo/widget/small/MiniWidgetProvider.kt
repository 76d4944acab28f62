package yo.widget.small

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the mini widget; widget update intents are addressed to it.
 */
class MiniWidgetProvider : HostWidgetProvider(1)

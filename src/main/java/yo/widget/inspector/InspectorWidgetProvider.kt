package yo.widget.inspector

import yo.widget.HostWidgetProvider

/**
 * The home-screen provider of the inspector widget; widget update intents are addressed to it.
 */
class InspectorWidgetProvider : HostWidgetProvider(4)

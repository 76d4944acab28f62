package yo.widget.clock

import app.widget3.WidgetConfigActivity

/**
 * The clock widget's configure screen (provider 5).
 */
class ClockWidgetConfigurationActivity : WidgetConfigActivity(5)

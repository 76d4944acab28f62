package yo.widget.clock

import app.widget3.WidgetConfigActivity

/**
 * The small clock widget's configure screen (provider 6).
 */
class ClockSmallWidgetConfigurationActivity : WidgetConfigActivity(6)

package yo.widget.forecast

import app.widget3.WidgetConfigActivity

/**
 * The forecast widget's configure screen (provider 3).
 */
class ForecastWidgetConfigurationActivity : WidgetConfigActivity(3)

package yo.widget.clock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import yo.host.ui.options.WidgetSettingsActivity

/**
 * The clock widget's configure button: opens the widget settings.
 */
class ClockWidgetConfigurationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, WidgetSettingsActivity::class.java))
        finish()
    }
}

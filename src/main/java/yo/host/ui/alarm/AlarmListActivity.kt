// Stands in for the alarm clock's alarm list screen, a module outside this cut whose alarms no file holds: it opens and lists no alarms.
package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.Localizer

class AlarmListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.get("Alarm Clock")
        val view = TextView(this)
        view.text = Localizer.get("No alarms")
        setContentView(view)
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }

        @JvmStatic
        fun open(activity: Activity) {
            start(activity)
        }
    }
}

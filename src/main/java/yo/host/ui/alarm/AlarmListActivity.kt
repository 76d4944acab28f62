/*
 * Shows the stored alarms and keeps the alarm schedule in step with them. Each change writes the
 * Alarm row through the content resolver first, then registers or unregisters an AlarmInstance
 * with AlarmStateManager, and last calls showAlarms, so the list is always re-read from storage
 * rather than patched. onResume reloads the list too, so the screen also picks up changes made
 * while it was away.
 */
package yo.host.ui.alarm

import alarm.Alarm
import alarmdata.AlarmInstance
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.DateFormatter
import i18n.Localizer
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import time.TimeUtils
import java.util.Calendar

/**
 * The Alarm Clock screen: the alarms the user set, each with its time (a tap turns it off or on)
 * and a Remove button, and an Add button that asks for a time and schedules an alarm at it.
 */
class AlarmListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.get("Alarm Clock")
        setContentView(R.layout.alarm_list_activity)
        findViewById<TextView>(R.id.empty).text = Localizer.get("No alarms")
        val add = findViewById<Button>(R.id.button)
        add.text = Localizer.get("Add alarm")
        add.setOnClickListener { pickTime() }
    }

    override fun onResume() {
        super.onResume()
        showAlarms()
    }

    /**
     * The picker opens at the current hour and minute, in 24-hour form when the device is set to
     * it.
     */
    private fun pickTime() {
        val now = Calendar.getInstance()
        val dialog = TimePickerDialog(
            this, { _, hour, minutes -> addAlarm(hour, minutes) },
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)
        )
        dialog.show()
    }

    /**
     * The stored alarm gives the id; the instance's time is the next ring time that Alarm computes
     * from the current moment, so the alarm is scheduled as soon as it is added.
     */
    private fun addAlarm(hour: Int, minutes: Int) {
        val alarm = Alarm.addAlarm(contentResolver, hour, minutes)
        val instance = AlarmInstance(alarm.id)
        instance.time = alarm.nextRingTime(System.currentTimeMillis())
        AlarmStateManager.registerInstance(this, instance)
        showAlarms()
    }

    /**
     * The unregistered instance is built from the alarm's id alone, as in setEnabled.
     */
    private fun removeAlarm(alarm: Alarm) {
        Alarm.deleteAlarm(contentResolver, alarm.id)
        AlarmStateManager.unregisterInstance(this, AlarmInstance(alarm.id))
        showAlarms()
    }

    /**
     * Turning an alarm back on computes a fresh next ring time from now, so it is scheduled for
     * the next occurrence after the moment it is re-enabled.
     */
    private fun setEnabled(alarm: Alarm, enabled: Boolean) {
        Alarm.setEnabled(contentResolver, alarm.id, enabled)
        val instance = AlarmInstance(alarm.id)
        if (enabled) {
            instance.time = alarm.nextRingTime(System.currentTimeMillis())
            AlarmStateManager.registerInstance(this, instance)
        } else {
            AlarmStateManager.unregisterInstance(this, instance)
        }
        showAlarms()
    }

    private fun showAlarms() {
        val alarms = Alarm.getAlarms(contentResolver, null, arrayOf<String?>(null))
        findViewById<View>(R.id.empty).visibility = if (alarms.isEmpty()) View.VISIBLE else View.GONE
        val list = findViewById<LinearLayout>(R.id.list)
        // Rows are rebuilt from scratch because each row's listeners capture the Alarm read here;
        // a row left from an earlier read would toggle from an outdated enabled state.
        list.removeAllViews()
        for (alarm in alarms) {
            val row = layoutInflater.inflate(R.layout.alarm_item, list, false)
            // The time of day is taken as minutes since midnight times MINUTE_MS; for example,
            // 7:30 gives 7 * 60 + 30 = 450 minutes before scaling.
            val time = DateFormatter.formatTime(Localizer.getLocale(), (alarm.hour * 60L + alarm.minutes) * TimeUtils.MINUTE_MS, false, true, false)
            row.findViewById<TextView>(R.id.text).text = if (alarm.enabled) time else time + " " + Localizer.get("Off")
            // The new state is the opposite of the captured one; this stays correct because
            // setEnabled ends with showAlarms, which rebinds every row.
            row.setOnClickListener { setEnabled(alarm, !alarm.enabled) }
            val remove = row.findViewById<Button>(R.id.button)
            remove.text = Localizer.get("Remove")
            remove.setOnClickListener { removeAlarm(alarm) }
            list.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }

        /**
         * Does the same as start.
         */
        @JvmStatic
        fun open(activity: Activity) {
            start(activity)
        }
    }
}

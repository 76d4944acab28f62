/*
 * Drives AlarmListActivity under Robolectric and reads ShadowAlarmManager's scheduled alarms to
 * check adding, ringing, removal, toggling, rescheduling after boot, the exact-alarm permission,
 * missed alarms, dismissal while the screen is stopped, a time zone change and a clock change.
 * Each test adds an alarm through addAlarm. The app's own alarm is then picked out as the single
 * scheduled alarm whose PendingIntent carries the action "change_state". System broadcasts are
 * sent to the application, and the main looper is idled so the receivers have run before the
 * alarms are read again.
 */
package yo.host.ui.alarm

import alarmdata.AlarmInstance
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.time.CurrentTimeFormat
import app.time.TimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import java.util.Calendar
import java.util.TimeZone

/**
 * The Alarm Clock screen: an alarm added for a time is scheduled with AlarmManager and, when it
 * fires, starts the main screen to ring it; a removed alarm no longer fires.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmListActivityTest {
    /**
     * Both are getters, so each access reaches the current test's application and its shadow
     * AlarmManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Clicks the add button, sets the picker, confirms and idles so the row and the AlarmManager
     * entry appear. The picker is taken as the latest dialog, so no other dialog may open between
     * the click and that call.
     */
    private fun addAlarm(screen: AlarmListActivity, hour: Int, minutes: Int) {
        screen.findViewById<Button>(R.id.button).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minutes)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(screen: AlarmListActivity) = screen.findViewById<LinearLayout>(R.id.list)

    @Test
    fun anAlarmAddedForATimeIsScheduledAndWakesTheMainScreen() {
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        addAlarm(screen, 7, 30)
        assertEquals("7:30", rows(screen).getChildAt(0).findViewById<TextView>(R.id.text).text.toString())
        // single fails the test if the screen scheduled no alarm with this action, or more than
        // one.
        val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        // The trigger time is read in the default time zone, so 7 and 30 check the local
        // wall-clock time.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))

        // Firing runs the PendingIntent. After idling, the started activity must be the main
        // screen with the alarm-triggered action, and its "_id" extra must name the stored
        // instance whose time equals the trigger time.
        alarmManager.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", started.action)
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(alarm.triggerAtTime, AlarmInstance.query(app.contentResolver, started.getLongExtra("_id", -1))?.time)
    }

    /** In the 12-hour time format an alarm's time reads as the main screen's times do. */
    @Test
    fun anAlarmsTimeFollowsThe12HourFormat() {
        // CurrentTimeFormat is process-wide, and the finally block puts back the H pattern for
        // later tests.
        CurrentTimeFormat.format = TimeFormat.create("h:mm:ss")!!
        try {
            val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
            addAlarm(screen, 19, 30)
            // In the h pattern, 19:30 reads as 7:30 with a lowercase pm suffix.
            assertEquals("7:30 pm", rows(screen).getChildAt(0).findViewById<TextView>(R.id.text).text.toString())
        } finally {
            CurrentTimeFormat.format = TimeFormat.create("H:mm:ss")!!
        }
    }

    @Test
    fun aRemovedAlarmIsNoLongerScheduled() {
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        addAlarm(screen, 6, 0)
        // The row's own button removes the alarm. The empty view must then show, and no
        // change_state alarm may remain.
        rows(screen).getChildAt(0).findViewById<Button>(R.id.button).performClick()
        assertEquals(0, rows(screen).childCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
        assertTrue(alarmManager.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "change_state" })
    }

    @Test
    fun aTapOnAnAlarmTurnsItOffAndOnAgain() {
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        addAlarm(screen, 7, 30)
        // A tap on the row itself, not on its button, toggles the alarm. The text gains " Off" and
        // the alarm is unscheduled; a second tap schedules it again at the same minute.
        rows(screen).getChildAt(0).performClick()
        assertEquals("7:30 Off", rows(screen).getChildAt(0).findViewById<TextView>(R.id.text).text.toString())
        assertTrue(alarmManager.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "change_state" })
        rows(screen).getChildAt(0).performClick()
        val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        assertEquals(30, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.MINUTE))
    }

    @Test
    fun anAlarmIsScheduledAgainAfterARestart() {
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        addAlarm(screen, 6, 0)
        val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        // the device restarts: AlarmManager has forgotten the alarm
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        // The boot broadcast must reschedule from the stored instances, at the same trigger time
        // as before.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val again = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        assertEquals(alarm.triggerAtTime, again.triggerAtTime)
    }

    /** An alarm set while exact alarms were not allowed is set exact once the user allows them. */
    @Test
    fun anAlarmIsSetExactOnceExactAlarmsAreAllowed() {
        // The shadow's flag is cleared before the alarm is added. After the permission-change
        // broadcast, the test takes a window length of 0 as an exact alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        addAlarm(Robolectric.buildActivity(AlarmListActivity::class.java).setup().get(), 7, 30)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }.windowLengthMs)
    }

    @Test
    fun anAlarmMissedWhileTheDeviceWasOffIsTurnedOff() {
        addAlarm(Robolectric.buildActivity(AlarmListActivity::class.java).setup().get(), 6, 0)
        val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        // The instance id comes from the PendingIntent's "instance_id" extra. The instance is
        // written back with a time one minute (60 000 ms) in the past, so after boot it must stay
        // unscheduled and read Off.
        val id = shadowOf(alarm.operation).savedIntent.getLongExtra("instance_id", -1)
        AlarmInstance.addInstance(app.contentResolver, AlarmInstance(id).apply { time = System.currentTimeMillis() - 60_000 })
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarmManager.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "change_state" })
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        assertEquals("6:00 Off", rows(screen).getChildAt(0).findViewById<TextView>(R.id.text).text.toString())
    }

    /** An alarm dismissed while the screen waited under the ringing main screen reads Off on the way back. */
    @Test
    fun anAlarmDismissedWhileTheScreenWaitedReadsOffOnReturn() {
        val screen = Robolectric.buildActivity(AlarmListActivity::class.java).setup()
        addAlarm(screen.get(), 7, 30)
        // Pausing and stopping leaves the screen stopped while the DISMISS_MAIN_DIALOG state
        // change for the only stored instance is broadcast. The restart must then refresh the row.
        screen.pause().stop()
        app.sendBroadcast(AlarmStateManager.createStateChangeIntent(app, "DISMISS_MAIN_DIALOG", AlarmInstance.getInstances(app.contentResolver).single(), 7))
        shadowOf(Looper.getMainLooper()).idle()
        screen.restart().start().resume()
        assertTrue(rows(screen.get()).getChildAt(0).findViewById<TextView>(R.id.text).text.endsWith(" Off"))
    }

    /** After a change of time zone an alarm rings at its time on the new zone's clock. */
    @Test
    fun anAlarmRingsAtItsTimeInANewTimeZone() {
        addAlarm(Robolectric.buildActivity(AlarmListActivity::class.java).setup().get(), 7, 30)
        // The default zone is process-wide, so it is saved here and restored in finally.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
            val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
            // HOUR_OF_DAY is read in the new default zone, so 7 means the alarm moved to 7:30 on
            // the new clock rather than keeping its old instant.
            assertEquals(7, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** The clock set back a day (it ran a day ahead when the alarm was set): the alarm rings at its time the next morning. */
    @Test
    fun anAlarmRingsAtItsTimeAfterTheClockIsSetBack() {
        addAlarm(Robolectric.buildActivity(AlarmListActivity::class.java).setup().get(), 7, 30)
        val alarm = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }
        val id = shadowOf(alarm.operation).savedIntent.getLongExtra("instance_id", -1)
        // The instance is registered again with a time one day (86 400 000 ms) after its trigger.
        // After TIME_CHANGED, the scheduled trigger must be back at the original instant.
        AlarmStateManager.registerInstance(app, AlarmInstance(id).apply { time = alarm.triggerAtTime + 86_400_000L })
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alarm.triggerAtTime, alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "change_state" }.triggerAtTime)
    }
}

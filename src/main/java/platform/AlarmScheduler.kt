package platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Exact wake-up alarms through the system AlarmManager.
 */
object AlarmScheduler {
    /**
     * Before Android 12 exact alarms need no permission.
     */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return alarmManager(context).canScheduleExactAlarms()
    }

    /**
     * Fires [operation] at [triggerAtMs] (wall-clock time), also in idle mode.
     */
    @JvmStatic
    fun setExact(context: Context, triggerAtMs: Long, operation: PendingIntent) {
        alarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, operation)
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}

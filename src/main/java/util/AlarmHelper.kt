package util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

object AlarmHelper {
    /**
     * Wakes the device at [whenGmt] (ms) to send [operation], also in Doze
     */
    @JvmStatic
    fun setAlarm(context: Context, whenGmt: Long, operation: PendingIntent) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenGmt, operation)
    }
}

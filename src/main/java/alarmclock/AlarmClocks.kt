package alarmclock

import alarm.Alarm
import core.AppHolder

/**
 * The alarm clocks the user set in the Alarm Clock screen, by id.
 */
class AlarmClocks {
    class Clock(private val enabled: Boolean) {
        fun isEnabled(): Boolean = enabled
    }

    fun getClocks(): Map<String, Clock> =
        Alarm.getAlarms(AppHolder.getContext().contentResolver, null, arrayOf<String?>(null)).associate { it.id.toString() to Clock(it.enabled) }

    companion object {
        @JvmField
        val shared = AlarmClocks()
    }
}

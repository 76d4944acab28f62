// Stands in for the alarm clock module's list of alarm clocks (outside this cut): the module is not here, so there are none.
package alarmclock

class AlarmClocks {
    class Clock(private val enabled: Boolean) {
        fun isEnabled(): Boolean = enabled
    }

    fun getClocks(): Map<String, Clock> = emptyMap()

    companion object {
        @JvmField
        val shared = AlarmClocks()
    }
}

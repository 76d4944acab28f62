// Stands in for the alarm clock module's ringing service (outside this cut): it is not here, so it never runs.
package yo.alarm.lib

object AlarmService {
    @JvmStatic
    fun isRunning(): Boolean = false
}

package yo.alarm.lib

/**
 * Whether an alarm of the alarm clock rings: from when its instance fires until it is snoozed or
 * dismissed.
 */
object AlarmService {
    @Volatile
    internal var running = false

    /** The instance that rings while [running]. */
    @Volatile
    internal var instanceId = -1L

    @JvmStatic
    fun isRunning(): Boolean = running
}

package core

import platform.LogHistory

/**
 * The recent log lines, for reports about a stuck or failed state.
 */
object Debug {
    /**
     * Reports carry the recent log only in debug builds.
     */
    val logEnabled: Boolean
        get() = DebugFlags.isDebug

    fun dumpLog(): String = LogHistory.text

    /**
     * The recent log, cut to its last [maxLength] characters.
     */
    fun formatLog(maxLength: Int): String = LogHistory.text.takeLast(maxLength)
}

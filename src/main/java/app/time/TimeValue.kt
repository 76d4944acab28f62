package app.time

import time.TimeUtils

/**
 * A point of time, in milliseconds
 */
class TimeValue(private val ms: Long) {
    fun toMillis(): Long = ms

    fun format(): String = TimeUtils.formatTime(ms)
}

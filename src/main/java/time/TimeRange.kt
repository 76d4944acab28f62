package time

/**
 * The times from [start] to [end] (ms, end not included)
 */
class TimeRange(@JvmField var start: Long, @JvmField var end: Long) {
    operator fun contains(time: Long): Boolean = time >= start && time < end

    override fun toString(): String = "[" + TimeUtils.format(start) + ", " + TimeUtils.format(end) + "]"
}

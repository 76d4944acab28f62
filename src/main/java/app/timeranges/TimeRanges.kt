package app.timeranges

/**
 * Container for multiple [TimeRange] items with float-to-time conversion helpers.
 */
class TimeRanges {
    private val ranges: MutableList<TimeRange> = ArrayList()

    /** Adds a [TimeRange] to this collection. */
    fun addRange(range: TimeRange) {
        ranges.add(range)
    }

    /**
     * Returns the time position for [value], or `-1` when no suitable range is found.
     */
    fun positionOf(value: Float): Long {
        // Ranges are checked in insertion order, so where ranges overlap the earliest added one
        // wins.
        val range = findRangeContaining(value, ranges)
        // A value outside every range yields -1 rather than throwing.
        return if (range == null) -1L else range.positionAt(value)
    }

    companion object {
        /** Returns the first range from [ranges] that contains [value]. */
        fun findRangeContaining(value: Float, ranges: List<TimeRange>): TimeRange? =
            ranges.firstOrNull { range -> TimeRange.contains(value, range.min, range.max) }
    }
}

package app.timeranges

import app.time.TimeValue
import kotlin.math.roundToInt

/**
 * Represents a range of float values mapped to a range of time positions.
 */
class TimeRange {
    /** Minimum float value in this range. */
    var min: Float = 0f

    /** Maximum float value in this range. */
    var max: Float = 0f

    /** Start time boundary for time mapping. */
    var startValue: TimeValue? = null

    /** End time boundary for time mapping. */
    var endValue: TimeValue? = null

    /**
     * Maps [value] to a time position within [startValue]..[endValue].
     */
    fun positionAt(value: Float): Long {
        val rangeMax = max
        val rangeMin = min
        // The percentage is rounded to a whole number, so positions move in steps of 1% of the
        // time span. Example: min 0, max 10, value 2.5 gives 25. If min equals max, the division
        // gives NaN or infinity and roundToInt throws or saturates.
        val percent = ((value - rangeMin) / (rangeMax - rangeMin) * 100f).roundToInt()
        // Both time boundaries must be set before mapping, or this throws IllegalStateException.
        val start = checkNotNull(startValue)
        val end = checkNotNull(endValue)
        val diff = end.toMillis() - start.toMillis()
        // With start at 1000 ms, end at 3000 ms and percent 25, this returns 1000 + 2000 * 25 /
        // 100 = 1500.
        return start.toMillis() + diff * percent / 100L
    }

    /**
     * Returns `true` if either [min] or [max] lies within this range.
     */
    fun overlaps(min: Float, max: Float): Boolean = contains(min, this.min, this.max) || contains(max, this.min, this.max)

    /** Returns human-readable range description. */
    override fun toString(): String = "[$min, $max, ${startValue?.format()}, ${endValue?.format()}]"

    companion object {
        /** Returns true when [value] is within the closed range from [left] to [right]. */
        fun contains(value: Float, left: Float, right: Float): Boolean = left <= value && value <= right
    }
}

package core

/**
 * A span of floats from [start] to [end].
 */
class FloatRange(val start: Float, val end: Float) {
    fun min(): Float = minOf(start, end)

    fun max(): Float = maxOf(start, end)

    fun left(): Float = min()

    fun right(): Float = max()

    fun center(): Float = (start + end) / 2
}

package math

/**
 * The floats from [min] to [max]
 */
class Range(@JvmField val min: Float, @JvmField val max: Float) {
    override fun toString(): String = "[$min, $max]"
}

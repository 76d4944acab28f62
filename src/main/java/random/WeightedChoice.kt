package random

/**
 * One of the things a weighted pick chooses from: its weight and how to make it
 */
class WeightedChoice(@JvmField val weight: Float, private val create: () -> Any?) {
    fun create(): Any? = create.invoke()
}

package random

import kotlin.random.Random

/**
 * Random numbers from one source. The companion is the app's shared generator.
 */
open class RandomGenerator(private val random: Random) {
    fun nextFloat(): Float = random.nextFloat()

    fun nextDouble(): Double = random.nextDouble()

    /**
     * 0 until [bound]
     */
    fun nextInt(bound: Int): Int = random.nextInt(bound)

    fun nextInt(range: IntRange): Int = random.nextInt(range.first, range.last + 1)

    /** From [from] up to, not including, [until]. */
    fun nextInt(from: Int, until: Int): Int = random.nextInt(from, until)

    /**
     * [min] to [max], both included
     */
    fun nextIntInRange(min: Int, max: Int): Int = random.nextInt(min, max + 1)

    /** From [from] up to, not including, [until]. */
    fun nextLong(from: Long, until: Long): Long = random.nextLong(from, until)

    companion object Default : RandomGenerator(Random.Default) {
        @JvmStatic
        val instance: RandomGenerator
            get() = this

        @JvmStatic
        val shared: RandomGenerator
            get() = this
    }
}

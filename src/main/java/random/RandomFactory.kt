package random

import kotlin.random.Random

object RandomFactory {
    /**
     * A generator of its own, repeatable for the same [seed]
     */
    @JvmStatic
    fun create(seed: Long): RandomGenerator = RandomGenerator(Random(seed))

    /**
     * A number of [range], both ends included
     */
    @JvmStatic
    fun pickInRange(random: RandomGenerator, range: IntRange): Int = random.nextInt(range)
}

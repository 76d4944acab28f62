package sampling

import random.RandomGenerator

/**
 * Random numbers from 0 until [size], none of them repeating one of the last [memory] given.
 */
class RandomSequence(private val size: Int, private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    fun next(): Int {
        val free = (0 until size).filter { it !in recent }
        val value = free[RandomGenerator.nextInt(free.size)]
        recent.addLast(value)
        if (recent.size > memory) recent.removeFirst()
        return value
    }
}

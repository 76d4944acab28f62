package util

import kotlin.random.Random

/**
 * Random indices that do not repeat any of the last [noRepeatCount] results, so that sounds
 * and moves do not come twice in a row.
 */
class RandomIndex(private val noRepeatCount: Int) {
    private val recent = ArrayDeque<Int>()

    /**
     * A coin toss
     */
    fun next(): Boolean = Random.nextBoolean()

    /**
     * 0 until [count]; results that came lately are skipped while [count] leaves other choices.
     */
    fun next(count: Int): Int {
        val choices = (0 until count).filter { it !in recent }.ifEmpty { (0 until count).toList() }
        val result = choices[Random.nextInt(choices.size)]
        recent.addLast(result)
        while (recent.size > noRepeatCount) recent.removeFirst()
        return result
    }

    fun nextInt(count: Int): Int = next(count)

    fun nextIndex(count: Int): Int = next(count)
}

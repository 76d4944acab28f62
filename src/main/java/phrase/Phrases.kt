package phrase

import kotlin.random.Random

/**
 * The names of the phrase animations that drivers on the street say: "phrase-01" to "phrase-05"
 */
class Phrases {
    fun all(): Array<String> = Array(COUNT) { name(it + 1) }

    /**
     * One of the first [count] phrases
     */
    fun pick(count: Int): String = name(Random.nextInt(count) + 1)

    private fun name(n: Int): String = "phrase-" + n.toString().padStart(2, '0')

    companion object {
        private const val COUNT = 5

        @JvmField
        val instance = Phrases()
    }
}

package util

import core.FloatRange
import math.Range
import random.WeightedChoice
import rs.lib.mp.pixi.Size
import kotlin.random.Random

/**
 * Random numbers and picks for the landscape life. Ranges include both ends.
 */
object RandomUtils {
    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    @JvmStatic
    fun randomBetween(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun randomRange(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun range(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun randomInRange(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun randomInRange(range: Range): Float = randomFloat(range.min, range.max)

    @JvmStatic
    fun randomInRange(range: FloatRange): Float = randomFloat(range.min(), range.max())

    /** A number between the size's width and height, as a range. */
    @JvmStatic
    fun randomInRange(range: Size): Float = randomFloat(range.width, range.height)

    @JvmStatic
    fun randomFloat(range: Range): Float = randomFloat(range.min, range.max)

    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    @JvmStatic
    fun randomLong(min: Long, max: Long): Long = Random.nextLong(min, max + 1)

    @JvmStatic
    fun <T> randomItem(items: Array<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun <T> randomItem(items: List<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun randomIndex(items: Array<*>): Int = Random.nextInt(items.size)

    @JvmStatic
    fun pickFrom(items: IntArray): Int = items[Random.nextInt(items.size)]

    @JvmStatic
    fun pickOne(items: IntArray): Int = pickFrom(items)

    /**
     * An index picked with the chance of its weight among all weights
     */
    @JvmStatic
    fun pickIndex(weights: FloatArray): Int {
        var r = Random.nextFloat() * weights.sum()
        for (i in weights.indices) {
            r -= weights[i]
            if (r < 0) return i
        }
        return weights.lastIndex
    }

    /**
     * Makes the choice picked with the chance of its weight among all weights
     */
    @JvmStatic
    fun pickWeighted(choices: List<WeightedChoice>): Any? {
        val index = pickIndex(FloatArray(choices.size) { choices[it].weight })
        return choices[index].create()
    }

    @JvmStatic
    fun pick(choices: List<WeightedChoice>): Any? = pickWeighted(choices)
}

/**
 * A random float from [min] to [max]
 */
fun range(min: Float, max: Float): Float = RandomUtils.randomFloat(min, max)

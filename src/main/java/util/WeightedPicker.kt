package util

import kotlin.random.Random

/**
 * Picks one of the values, each with the chance of its weight (the first of its pair) among all
 * weights.
 */
class WeightedPicker<T>(private val items: Array<out Pair<Float, T>>) {
    private val totalWeight = items.sumOf { it.first.toDouble() }.toFloat()

    fun pick(): T {
        var r = Random.nextFloat() * totalWeight
        for (item in items) {
            r -= item.first
            if (r < 0) return item.second
        }
        return items.last().second
    }

    companion object {
        operator fun <T> invoke(vararg items: Pair<Float, T>): WeightedPicker<T> = WeightedPicker(items)
    }
}

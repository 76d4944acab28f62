package random

import math.Range
import util.RandomUtils

/**
 * A random float of [range]
 */
fun randomIn(range: Range): Float = RandomUtils.randomInRange(range)

/**
 * A random whole number of [range], both ends included
 */
fun nextInRange(range: IntRange): Long = RandomGenerator.nextInt(range).toLong()

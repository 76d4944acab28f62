package random

import math.Range
import util.RandomUtils

/**
 * A random float of [range]
 */
fun randomIn(range: Range): Float = RandomUtils.randomInRange(range)

package mathutil

import randomutil.RandomUtils

/**
 * A random number from a to b.
 */
fun randomFloat(a: Float, b: Float): Float = RandomUtils.randomFloat(a, b)

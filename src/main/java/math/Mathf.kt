/*
 * Random values in ranges, drawn from RandomSource.
 */
package math

import random.RandomSource

/**
 * Random numbers in ranges, from the program's shared random source.
 */
object Mathf {
    /**
     * Also works with a above b, giving values between them.
     */
    fun randomBetween(a: Float, b: Float): Float = a + (b - a) * RandomSource.nextFloat()

    /**
     * From a to b, both included.
     */
    fun randomLong(a: Long, b: Long): Long = a + (RandomSource.nextDouble() * (b - a + 1)).toLong().coerceAtMost(b - a)
}

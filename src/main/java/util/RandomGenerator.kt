/*
 * Wraps a seeded Kotlin Random; next is another name for nextInt, and the bound must be positive
 * or nextInt throws.
 */
package util

import kotlin.random.Random

/**
 * Random numbers from a seed, the same sequence for the same seed.
 */
class RandomGenerator(seed: Int) {
    private val random = Random(seed)

    /**
     * A number from 0 up to, not including, the bound.
     */
    fun nextInt(bound: Int): Int = random.nextInt(bound)

    fun next(bound: Int): Int = nextInt(bound)
}

/*
 * With n = 3, next() is true one time in four; with n = 0 it is always true.
 */
package util

import kotlin.random.Random

/**
 * A chance of one in n + 1: next() is true that often.
 */
class RandomChance(private val n: Int) {
    fun next(): Boolean = Random.nextInt(n + 1) == 0
}

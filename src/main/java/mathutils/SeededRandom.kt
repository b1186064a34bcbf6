/*
 * Equal float seeds give equal sequences, because the float's raw bits seed java.util.Random.
 */
package mathutils

import java.util.Random

/**
 * Random numbers that repeat for the same seed.
 */
class SeededRandom(seed: Float) {
    private val random = Random(seed.toRawBits().toLong())

    fun nextDouble(): Double = random.nextDouble()
}

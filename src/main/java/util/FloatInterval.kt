package util

import random.RandomSource

/**
 * The floats from [start] to [end].
 */
class FloatInterval(val start: Float, val end: Float) {
    /**
     * A random value of the interval.
     */
    fun random(): Float = start + (end - start) * RandomSource.nextFloat()
}

/*
 * A float interval; random includes start but not end, since nextFloat is below 1.
 */
package p5

import kotlin.random.Random

/**
 * The floats from [start] to [end].
 */
class FloatRange(@JvmField val start: Float, @JvmField val end: Float) {
    fun getStart(): Float = start

    fun getEnd(): Float = end

    /**
     * A uniform random value in the range.
     */
    fun random(): Float = start + (end - start) * Random.nextFloat()
}

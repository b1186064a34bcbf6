/*
 * Thin wrappers over Kotlin's default Random and FloatRange, plus the direction sign from
 * Directions.
 */
package math

import p5.Directions
import p5.FloatRange
import kotlin.random.Random

/**
 * Random numbers in ranges, and the sign of a direction.
 */
object MathUtils {
    /**
     * The sign of a direction code: -1 for left (1), 1 for right (2).
     */
    @JvmStatic
    fun sign(direction: Int): Int = Directions.sign(direction)

    /**
     * A random whole number from min to max, both included.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    /**
     * min is included and max excluded, since nextFloat is below 1.
     */
    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * Random.nextFloat()

    /**
     * Delegates to FloatRange.random.
     */
    @JvmStatic
    fun randomInRange(range: FloatRange): Float = range.random()
}

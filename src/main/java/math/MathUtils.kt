package math

import p5.FloatRange
import kotlin.random.Random

/**
 * Random numbers in ranges.
 */
object MathUtils {
    /**
     * A random whole number from min to max, both included.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * Random.nextFloat()

    @JvmStatic
    fun randomInRange(range: FloatRange): Float = range.random()
}

/*
 * Number helpers for rounding, truncating, normalizing and random values.
 */
package t3

import kotlin.math.roundToInt
import kotlin.random.Random

object MathUtil {
    /**
     * Ties round up: 2.5 gives 3 and -2.5 gives -2; NaN throws.
     */
    @JvmStatic fun round(value: Float): Int = value.roundToInt()

    @JvmStatic fun toInt(value: Double): Int = value.toInt()

    /**
     * Where x lies between min and max, as 0 at min and 1 at max (not clamped).
     */
    @JvmStatic fun normalize(x: Float, min: Float, max: Float): Float = (x - min) / (max - min)

    /**
     * The result lies in [a, b).
     */
    @JvmStatic fun randomBetween(a: Float, b: Float): Float = a + Random.nextFloat() * (b - a)
}

package util

/**
 * Float comparisons.
 */
object FloatUtils {
    /**
     * Equal values, and NaN equal to NaN.
     */
    @JvmStatic
    fun areEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

    @JvmStatic
    fun equal(a: Float, b: Float): Boolean = areEqual(a, b)

    /**
     * The value mapped linearly from [inMin, inMax] to [outMin, outMax], held within the out
     * range; e.g. 0 in [-5, 2] to [0, 1] gives 5/7.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        val mapped = outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin)
        return mapped.coerceIn(minOf(outMin, outMax), maxOf(outMin, outMax))
    }

    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float = map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float = map(value, inMin, inMax, outMin, outMax)
}

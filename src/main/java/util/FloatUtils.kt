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
}

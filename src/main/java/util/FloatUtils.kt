/*
 * Float helpers; mapRange and interpolate are the same clamped map as map.
 */
package util

/**
 * Float comparisons and mappings.
 */
object FloatUtils {
    /**
     * The value's place between inMin and inMax, moved to the same place between outMin and
     * outMax, and kept within them; e.g. 6 from 2..10 to 0..1 gives 0.5, 12 gives 1.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // The fraction is clamped before use, so -2 from 2..10 gives 0. A reversed output range
        // also works: to 1..0, the value 6 gives 0.5 and 10 gives 0.
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }

    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float = map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float = map(value, inMin, inMax, outMin, outMax)

    /**
     * -1, 0 or 1 as the value is below, at or above 0.
     */
    @JvmStatic
    fun sign(value: Float): Int = kotlin.math.sign(value).toInt()

    /**
     * Equal values, and NaN equal to NaN.
     */
    @JvmStatic
    fun areEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

    /**
     * Same as areEqual; plain == on floats also counts 0f and -0f as equal, which is why only NaN
     * needs the extra check.
     */
    @JvmStatic
    fun equal(a: Float, b: Float): Boolean = areEqual(a, b)
}

/*
 * Clamped linear ramps and a smooth cubic step built on them; the other names call the same two
 * functions.
 */
package numeric

/**
 * Steps and ramps of a value between two edges.
 */
object Bits {
    /**
     * Where x lies from a (0) to b (1), held in 0..1.
     */
    @JvmStatic
    fun normalize(x: Float, a: Float, b: Float): Float = ((x - a) / (b - a)).coerceIn(0f, 1f)

    @JvmStatic
    fun progress(x: Float, a: Float, b: Float): Float = normalize(x, a, b)

    /**
     * Takes the value last, unlike normalize: interpolate(0, 10, 5) is 0.5.
     */
    @JvmStatic
    fun interpolate(a: Float, b: Float, x: Float): Float = normalize(x, a, b)

    /**
     * A smooth step from 0 at edge0 to 1 at edge1; the edges may be given the other way round,
     * e.g. (0.65, 0.5) gives 1 below 0.5 and 0 above 0.65.
     */
    @JvmStatic
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = normalize(x, edge0, edge1)
        // The cubic 3t²-2t³: t of 0.5 gives 0.5, and t of 0.25 gives 0.15625.
        return t * t * (3f - 2f * t)
    }

    @JvmStatic
    fun step(x: Float, edge0: Float, edge1: Float): Float = smoothStep(x, edge0, edge1)
}

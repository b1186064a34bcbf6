package numeric

/**
 * Smooth transitions between two values.
 */
object Interpolation {
    /**
     * 0 at or below edge0, 1 at or above edge1, smoothly between.
     */
    @JvmStatic
    fun smoothStep(edge0: Float, edge1: Float, x: Float): Float = Bits.smoothStep(x, edge0, edge1)
}

package random

/**
 * Random numbers from the program's shared random source.
 */
object RandomUtil {
    fun nextFloat(): Float = RandomSource.nextFloat()

    /**
     * From min to max, both included.
     */
    fun randomInt(min: Int, max: Int): Int = min + (nextFloat() * (max - min + 1)).toInt().coerceAtMost(max - min)

    fun randomFloat(a: Float, b: Float): Float = a + (b - a) * nextFloat()

    fun range(a: Float, b: Float): Float = randomFloat(a, b)
}

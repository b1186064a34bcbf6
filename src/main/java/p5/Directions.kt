/*
 * Converts between direction codes and signs.
 */
package p5

/**
 * The direction codes of the actors and walkers: 1 faces left (toward -x), 2 faces right.
 */
object Directions {
    const val LEFT = 1
    const val RIGHT = 2

    /**
     * -1 for left, 1 for right.
     */
    @JvmStatic
    fun sign(direction: Int): Int = if (direction == LEFT) -1 else 1

    /**
     * As with sign, any code but 1, including 0, counts as right.
     */
    @JvmStatic
    fun toSign(direction: Int): Int = sign(direction)

    /**
     * The direction of a sign: left for a negative one, else right.
     */
    @JvmStatic
    fun fromSign(sign: Int): Int = if (sign < 0) LEFT else RIGHT

    /**
     * Any code but 1 gives left, so opposite(0) is 1.
     */
    @JvmStatic
    fun opposite(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT
}

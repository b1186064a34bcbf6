package j6

/**
 * A 2D point or vector. The arithmetic returns new positions, except [scale], which works in
 * place.
 */
class Position(x: Float = 0f, y: Float = x) {
    @JvmField
    val coords = floatArrayOf(x, y)

    val values: FloatArray get() = coords

    fun get(): FloatArray = coords

    fun xy(): FloatArray = coords

    operator fun get(i: Int): Float = coords[i]

    operator fun set(i: Int, value: Float) {
        coords[i] = value
    }

    fun add(p: Position): Position = Position(coords[0] + p.coords[0], coords[1] + p.coords[1])

    fun subtract(p: Position): Position = Position(coords[0] - p.coords[0], coords[1] - p.coords[1])

    /**
     * Component-wise product.
     */
    fun multiply(p: Position): Position = Position(coords[0] * p.coords[0], coords[1] * p.coords[1])

    fun scale(factor: Float): Position {
        coords[0] *= factor
        coords[1] *= factor
        return this
    }

    override fun toString(): String = "Position(${coords[0]}, ${coords[1]})"
}

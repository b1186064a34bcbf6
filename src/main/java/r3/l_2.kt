package r3

/**
 * A callback of one value (the map's click callbacks).
 */
fun interface l_2 {
    fun invoke(value: Any?)
}

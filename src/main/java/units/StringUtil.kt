/*
 * Turns unit codes into display labels; normalize is the same mapping under another name.
 */
package units

/**
 * Unit labels for display.
 */
object StringUtil {
    /**
     * "c" and "f" become "°C" and "°F"; other units are shown as they are.
     */
    @JvmStatic
    fun formatUnit(unit: String): String = when (unit) {
        "c" -> "°C"
        "f" -> "°F"
        else -> unit
    }

    @JvmStatic
    fun normalize(unit: String): String = formatUnit(unit)
}

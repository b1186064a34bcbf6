/*
 * is24Hour only looks for 'H': it is true for "H:mm" and false for "h:mm".
 */
package timeformat

/**
 * A clock format given as a pattern of java.time ("H:mm:ss" for 24 hours, "h:mm:ss" for 12).
 */
class TimeFormat(val pattern: String) {
    fun is24Hour(): Boolean = pattern.contains('H')

    override fun toString(): String = "TimeFormat($pattern)"
}

/*
 * Pairs a start hour with a value; both fields are fixed at construction.
 */
package timing

/**
 * From the hour of the day (0 to 24, local time), the value holds, e.g. "on" or "sleep", until the
 * next segment's hour.
 */
class SleepSegment(@JvmField val hour: Float, @JvmField val value: String) {
    override fun toString(): String = "SleepSegment($hour, $value)"
}

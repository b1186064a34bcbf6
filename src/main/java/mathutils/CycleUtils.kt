/*
 * Maps a time to its phase in a cycle.
 */
package mathutils

import c7.TimeUtils

/**
 * Where a time falls in a cycle of a number of days.
 */
object CycleUtils {
    /**
     * The phase, from 0 to 1, of the time (ms) in a cycle of the days; e.g. noon of the first day
     * of a 2-day cycle gives 0.25.
     */
    @JvmStatic
    fun getPhase(time: Long, days: Float): Float {
        val period = (days * TimeUtils.DAY_MILLISECONDS).toLong()
        // mod is never negative here: -1 day in a 2-day cycle gives 0.5, and a zero period makes
        // mod throw ArithmeticException.
        return time.mod(period).toFloat() / period
    }
}

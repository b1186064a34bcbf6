/*
 * Builds calendars and local times from a zone offset given in hours. Both functions scale that
 * offset by TimeUtils.HOUR_MILLISECONDS, so they shift time by the same amount.
 */
package time

import c7.TimeUtils
import java.util.Calendar
import java.util.SimpleTimeZone

/**
 * A calendar at the current time, in the zone [timeZone] hours from GMT.
 */
fun localCalendar(timeZone: Float): Calendar {
    // A fractional zone such as 5.5 keeps its fraction: 5.5 × HOUR_MILLISECONDS, truncated to Int.
    val calendar = Calendar.getInstance(SimpleTimeZone((timeZone * TimeUtils.HOUR_MILLISECONDS).toInt(), "local"))
    calendar.timeInMillis = TimeUtils.now()
    return calendar
}

/**
 * The calendar's time, GMT milliseconds.
 */
fun toTimeMs(calendar: Calendar): Long = calendar.timeInMillis

/**
 * The local time (as c7.TimeUtils keeps it) of [gmt] in the zone [timeZone] hours from GMT.
 */
fun toLocalTimeMs(gmt: Long, timeZone: Float): Long = gmt + (timeZone * TimeUtils.HOUR_MILLISECONDS).toLong()

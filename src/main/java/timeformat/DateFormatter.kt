/*
 * Turns a stored pattern into text. create checks a pattern once by building a java.time
 * formatter, and formatTime edits the pattern on each call before formatting in Locale.US.
 */
package timeformat

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats local times (milliseconds, as c7.TimeUtils keeps them) with a [TimeFormat].
 */
object DateFormatter {
    /**
     * Null for a pattern that java.time does not take.
     */
    @JvmStatic
    fun create(pattern: String): TimeFormat? = try {
        DateTimeFormatter.ofPattern(pattern)
        TimeFormat(pattern)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * @param showSeconds keeps the seconds of the pattern
     * @param showAmPm adds " AM"/" PM" to a 12-hour format
     */
    @JvmStatic
    fun format(format: TimeFormat, localTime: Long, showSeconds: Boolean, showAmPm: Boolean): String =
        formatTime(format, localTime, showSeconds, showAmPm, false)

    /**
     * As [format]; lowerCaseAmPm writes "am"/"pm".
     */
    @JvmStatic
    fun formatTime(format: TimeFormat, localTime: Long, showSeconds: Boolean, showAmPm: Boolean, lowerCaseAmPm: Boolean): String {
        var pattern = format.pattern
        // "h:mm:ss" becomes "h:mm"; a pattern without ":ss" is unchanged.
        if (!showSeconds) pattern = pattern.replace(":ss", "")
        if (showAmPm && !format.is24Hour()) pattern += " a"
        // The time is already local, so it is read as UTC epoch seconds. floorDiv takes -1 ms to
        // second -1 rather than 0, and the milliseconds are dropped.
        val time = LocalDateTime.ofEpochSecond(Math.floorDiv(localTime, 1000L), 0, ZoneOffset.UTC)
        val text = DateTimeFormatter.ofPattern(pattern, Locale.US).format(time)
        // Lowercases the whole text, not only the AM/PM marker.
        return if (lowerCaseAmPm) text.lowercase() else text
    }
}

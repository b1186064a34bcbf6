/*
 * Works in plain millisecond longs: GMT comes from Platform.now, and a local time is GMT plus an
 * offset. Day and minute math uses floorDiv and floorMod, so times before the epoch round down.
 * Text goes through java.time, as ISO instants for GMT and as a fixed zone-free pattern for local
 * times, which are read as UTC so that no shift is added.
 */
package c7

import p5.Platform
import rs.lib.mp.event.EventDispatcher
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.TimeZone

/**
 * Time helpers. Times are milliseconds: GMT times since the epoch, and local times as the same
 * count shifted by the time zone offset. 0 stands for "no time" (isNaN/isUnset), and formats to
 * an empty string.
 */
object TimeUtils {
    const val DAY_MILLISECONDS = 86_400_000L
    const val HOUR_MILLISECONDS = 3_600_000L
    const val MINUTE_MILLISECONDS = 60_000L

    /**
     * One pattern serves both formatLocalTime and parseLocalTime, so local text round-trips to the
     * second.
     */
    private val LOCAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private val LOG_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Dispatches when the device time zone or clock is changed.
     */
    @JvmField
    val onChange = EventDispatcher()

    @JvmStatic fun now(): Long = Platform.now()
    @JvmStatic fun getGmtNow(): Long = now()
    /**
     * getGmtNow and getCurrentGmt are aliases of now.
     */
    @JvmStatic fun getCurrentGmt(): Long = now()

    /**
     * The device's local time now.
     */
    @JvmStatic fun getLocalNow(): Long = toLocalTime(now())

    /**
     * The local time now in a zone given as an offset in hours.
     */
    @JvmStatic fun getLocalNow(timeZone: Float): Long = now() + (timeZone * HOUR_MILLISECONDS).toLong()

    /**
     * GMT to the device's local time.
     */
    @JvmStatic fun toLocalTime(gmt: Long): Long = gmt + TimeZone.getDefault().getOffset(gmt)

    /**
     * Both treat exactly 0 as unset, so the epoch instant itself also counts as unset.
     */
    @JvmStatic fun isNaN(time: Long): Boolean = time == 0L
    @JvmStatic fun isUnset(time: Long): Boolean = time == 0L

    /**
     * floorDiv also rounds down before the epoch: -1 gives -60,000, not 0.
     */
    @JvmStatic fun truncateToMinute(time: Long): Long = Math.floorDiv(time, MINUTE_MILLISECONDS) * MINUTE_MILLISECONDS
    /**
     * Rounds down to a whole day in the same way; given a local time, it returns local midnight.
     */
    @JvmStatic fun getDayStart(time: Long): Long = Math.floorDiv(time, DAY_MILLISECONDS) * DAY_MILLISECONDS

    /**
     * The number of the day since the epoch, so that two times of one calendar day give the same
     * number.
     */
    @JvmStatic fun getCalendarDay(time: Long): Int = Math.floorDiv(time, DAY_MILLISECONDS).toInt()
    @JvmStatic fun getDay(time: Long): Int = getCalendarDay(time)
    /**
     * Calendar days from [time2] to [time1], e.g. 1 for a time tomorrow against now.
     */
    @JvmStatic fun getDayDelta(time1: Long, time2: Long): Int = getCalendarDay(time1) - getCalendarDay(time2)
    @JvmStatic fun getHourOfDay(time: Long): Float = getHours(time)
    /**
     * Returns the hour as a fraction, so 13:30 gives 13.5. floorMod keeps negative times in 0..24,
     * so -1 hour gives 23.
     */
    @JvmStatic fun getHours(time: Long): Float = Math.floorMod(time, DAY_MILLISECONDS) / HOUR_MILLISECONDS.toFloat()
    /**
     * 18:00 gives 0.75.
     */
    @JvmStatic fun getDayFraction(time: Long): Float = Math.floorMod(time, DAY_MILLISECONDS) / DAY_MILLISECONDS.toFloat()

    /**
     * GMT time as ISO 8601, e.g. "2024-05-01T10:00:00Z".
     */
    @JvmStatic fun formatTime(gmt: Long): String =
        if (isUnset(gmt)) "" else DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(gmt))

    /**
     * Reads ISO 8601 with a zone ("Z" or an offset); 0 for null or bad text.
     */
    @JvmStatic fun parseTime(text: String?): Long {
        // Null and empty text count as unset rather than as a parse error.
        if (text.isNullOrEmpty()) return 0L
        return try {
            // Text without an offset fails to parse and also gives 0.
            OffsetDateTime.parse(text).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }

    /**
     * Aliases of formatTime and parseTime.
     */
    @JvmStatic fun formatTimestamp(gmt: Long): String = formatTime(gmt)
    @JvmStatic fun parseTimestamp(text: String?): Long = parseTime(text)

    /**
     * Local time as "yyyy-MM-ddTHH:mm:ss", without a zone.
     */
    @JvmStatic fun formatLocalTime(local: Long): String =
        if (isUnset(local)) "" else LOCAL_FORMAT.format(LocalDateTime.ofEpochSecond(Math.floorDiv(local, 1000L), 0, ZoneOffset.UTC))

    /**
     * The inverse of formatLocalTime: the text is read as UTC, so 1970-01-01T01:00:00 gives
     * 3,600,000. Null, empty or bad text gives 0.
     */
    @JvmStatic fun parseLocalTime(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        return try {
            LocalDateTime.parse(text, LOCAL_FORMAT).toEpochSecond(ZoneOffset.UTC) * 1000L
        } catch (e: DateTimeParseException) {
            0L
        }
    }

    /**
     * Reads the time zone-free like formatLocalTime, but with a space instead of T and NaN for
     * unset. Milliseconds are dropped.
     */
    @JvmStatic fun formatForLog(time: Long): String =
        if (isUnset(time)) "NaN" else LOG_FORMAT.format(LocalDateTime.ofEpochSecond(Math.floorDiv(time, 1000L), 0, ZoneOffset.UTC))
}

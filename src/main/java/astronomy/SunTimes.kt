/*
 * Computes both hours once in init, from SunMoonCalc.riseSet at local noon. When there is no
 * crossing, it falls back to the sun's elevation at noon.
 */
package astronomy

import c7.TimeUtils
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.moment.SunMoonCalc

/**
 * When the sun crosses the altitude of a kind of event on the local day of a time, in local hours:
 * [getStartHour] in the morning, [getEndHour] in the evening. The kind "civilianTwilight" is
 * civil twilight, the sun's centre 6 degrees below the horizon. On a polar day the hours are 0 and
 * 24; on a polar night both are 12.
 */
class SunTimes(position: EarthPosition?, localTime: Long, timeZone: Float, kind: String) {
    private val startHour: Double
    private val endHour: Double

    init {
        // An unknown kind throws IllegalStateException.
        val altitude = checkNotNull(ALTITUDES[kind]) { "unknown kind, $kind" }
        val offset = (timeZone * TimeUtils.HOUR_MILLISECONDS).toLong()
        // Local noon as GMT. With timeZone 3 it is the local day start plus 12 hours minus 3
        // hours, which is 09:00 GMT.
        val noonGmt = TimeUtils.getDayStart(localTime) + TimeUtils.DAY_MILLISECONDS / 2 - offset
        // A null position computes for latitude 0 and longitude 0.
        val latitude = position?.latitude?.toDouble() ?: 0.0
        val longitude = position?.longitude?.toDouble() ?: 0.0
        val times = SunMoonCalc.riseSet(noonGmt, latitude, longitude, altitude)
        if (times != null) {
            // Adds the offset back so the hours are local. A GMT crossing at 03:30 with timeZone 2
            // gives 5.5.
            startHour = TimeUtils.getHours(times.first + offset).toDouble()
            endHour = TimeUtils.getHours(times.second + offset).toDouble()
        } else {
            val d = SunMoonCalc.days(noonGmt)
            val isDay = SunMoonCalc.elevation(SunMoonCalc.sun(d), d, latitude, longitude) > altitude
            startHour = if (isDay) 0.0 else 12.0
            endHour = if (isDay) 24.0 else 12.0
        }
    }

    fun getStartHour(): Double = startHour

    fun getEndHour(): Double = endHour

    companion object {
        private val ALTITUDES = mapOf("civilianTwilight" to -6.0)
    }
}

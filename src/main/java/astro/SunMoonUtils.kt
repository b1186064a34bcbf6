/*
 * Finds solar noon by brute force, sampling the sun's elevation through SunMoonCalc.
 */
package astro

import c7.TimeUtils
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.moment.SunMoonCalc

/**
 * Computes where the sun stands for a place and a time.
 */
object SunMoonStateComputer {
    /**
     * The sun's elevation above the horizon, in degrees, at [gmt].
     */
    fun sunElevation(gmt: Long, position: EarthPosition): Double {
        val d = SunMoonCalc.days(gmt)
        return SunMoonCalc.elevation(SunMoonCalc.sun(d), d, position.latitude.toDouble(), position.longitude.toDouble())
    }
}

object SunMoonUtils {
    private const val STEP_MS = 5 * 60 * 1000L

    /**
     * The time (GMT) when the sun stands highest on the local day of [gmt], to five minutes.
     */
    fun computeZenithTime(computer: SunMoonStateComputer, gmt: Long, timeZone: Float, position: EarthPosition): Long {
        val offset = (timeZone * TimeUtils.HOUR_MILLISECONDS).toLong()
        // Local midnight converted back to GMT. With timeZone 2 the offset is 7,200,000 ms, so the
        // day starts at 22:00 GMT on the day before.
        val dayStart = TimeUtils.getDayStart(gmt + offset) - offset
        // Takes 288 samples five minutes apart. maxBy returns the first of equal highs.
        return (dayStart until dayStart + TimeUtils.DAY_MILLISECONDS step STEP_MS).maxBy { computer.sunElevation(it, position) }
    }
}

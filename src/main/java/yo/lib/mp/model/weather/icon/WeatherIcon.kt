/*
 * Maps weather to icon frame indexes and works out how a frame is shown. The rain and snow frames
 * sit in blocks of three, light, regular and heavy, so intensity is found by subtracting a block's
 * base and changed by adding to it. The alpha helper turns a chance of precipitation into the fade
 * of the frame.
 */
package yo.lib.mp.model.weather.icon

import kotlin.math.min

/**
 * The frames of the weather icon: sky cover, and precipitation of three intensities. A
 * precipitation frame is drawn over the precipitation cloud, faded by the chance of it.
 */
object WeatherIcon {
    const val CLEAR = 0
    const val PARTLY_CLOUDY = 1
    const val OVERCAST = 2
    /**
     * Each rain and snow block must stay in light, regular, heavy order: INTENSITIES is indexed by
     * the offset from RAIN_LIGHT or SNOW_LIGHT.
     */
    const val RAIN_LIGHT = 3
    const val RAIN = 4
    const val RAIN_HEAVY = 5
    const val SNOW_LIGHT = 6
    const val SNOW = 7
    const val SNOW_HEAVY = 8
    const val SNOW_AND_RAIN = 9
    const val THUNDERSTORM = 10
    const val PRECIPITATION_CLOUD = 11
    const val CLEAR_NIGHT = 12
    const val PARTLY_CLOUDY_NIGHT = 13

    /**
     * The number of frames.
     */
    const val COUNT = 14

    /**
     * A weather that no frame shows.
     */
    const val UNSUPPORTED = 100

    /**
     * The order must match the frame offsets inside a block: index 0 is the light frame, 2 the
     * heavy one.
     */
    private val INTENSITIES = listOf("light", "regular", "heavy")

    /**
     * True for frames 3 through 10, which includes SNOW_AND_RAIN and THUNDERSTORM but not
     * PRECIPITATION_CLOUD or the night frames.
     */
    @JvmStatic
    fun isPrecipitation(index: Int): Boolean = index in RAIN_LIGHT..THUNDERSTORM

    /**
     * "light", "regular" or "heavy" for a rain or snow frame, else "".
     */
    @JvmStatic
    fun findPrecipitationIntensity(index: Int): String = when (index) {
        in RAIN_LIGHT..RAIN_HEAVY -> INTENSITIES[index - RAIN_LIGHT]
        in SNOW_LIGHT..SNOW_HEAVY -> INTENSITIES[index - SNOW_LIGHT]
        else -> ""
    }

    /**
     * The rain or snow frame of [intensity] of the kind of [index]; other frames stay.
     */
    @JvmStatic
    fun pickFrameIndexForIntensity(index: Int, intensity: String): Int {
        val i = INTENSITIES.indexOf(intensity)
        // An intensity that isn't one of the three names returns the index unchanged. For example,
        // SNOW (7) with "heavy" gives i = 2 and SNOW_LIGHT + 2 = 8, which is SNOW_HEAVY.
        if (i == -1) return index
        return when (index) {
            in RAIN_LIGHT..RAIN_HEAVY -> RAIN_LIGHT + i
            in SNOW_LIGHT..SNOW_HEAVY -> SNOW_LIGHT + i
            else -> index
        }
    }

    /**
     * The icon's alpha for a chance of precipitation from 0 to 1: from 0.4 at no chance to 1 at
     * certainty; 1 when the chance is unknown.
     */
    @JvmStatic
    fun computePrecipitationChanceAlpha(chance: Float): Float {
        // NaN means the chance is unknown, and the frame is shown fully opaque.
        if (chance.isNaN()) return 1f
        // The chance is clamped to 0..1 first. For example, 0.5 gives 0.4 + 0.3 = 0.7, while -1
        // gives 0.4 and 2 gives 1.
        return 0.4f + 0.6f * min(1f, chance.coerceAtLeast(0f))
    }
}

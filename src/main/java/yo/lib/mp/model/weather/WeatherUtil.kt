/*
 * Turns weather values into display text: temperature, visibility and pressure through
 * units.Formatter, wind direction through a 16-point compass table, and update times as a relative
 * age, translated through Localization. Every method answers "?" when the value is missing.
 */
package yo.lib.mp.model.weather

import c7.TimeUtils
import i18n.Localization
import units.Formatter
import kotlin.math.roundToInt

/**
 * Weather values as text, in the units of units.Formatter.
 */
object WeatherUtil {
    private val DIRECTIONS = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")

    /**
     * E.g. "+15°" (showPlus) or "15°C" (showUnit); "?" when there is no temperature.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, showUnit: Boolean, showPlus: Boolean): String =
        formatTemperature(weather, weather.temperature, showUnit, showPlus)

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: FloatValue, showUnit: Boolean, showPlus: Boolean): String {
        if (!weather.have || !temperature.isProvided() || temperature.value.isNaN()) return "?"
        val text = Formatter.formatValue("temperature", temperature.value, false)
        // No plus for negative text or for exactly "0", e.g. 0 stays "0°" and 15 becomes "+15°".
        val sign = if (showPlus && !text.startsWith("-") && text != "0") "+" else ""
        val unit = if (showUnit) Formatter.getUnitSystem().getUnit("temperature")?.uppercase() ?: "" else ""
        return "$sign$text°$unit"
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val visibility = weather.visibility
        if (!visibility.isProvided() || visibility.value.isNaN()) return "?"
        return Formatter.formatValue("distance", visibility.value, true)
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure = weather.pressure
        if (!pressure.isProvided() || pressure.value.isNaN()) return "?"
        return Formatter.formatValue("pressure", pressure.value, false)
    }

    /**
     * The compass point the wind comes from, e.g. "SW" for 225 degrees; translated when asked,
     * and in 8 points when not short; "?" for a wind without direction (NaN).
     */
    @JvmStatic
    fun formatWindDirection(degrees: Float, translate: Boolean, isLong: Boolean): String {
        if (degrees.isNaN()) return "?"
        val points = if (isLong) 8 else 16
        // Normalizes into 0..360 first, so -90 becomes 270, then rounds to the nearest point; the
        // final modulo folds 350 (15.56 sectors, rounded to 16) back to index 0, "N".
        val index = (((degrees % 360 + 360) % 360) / (360f / points)).roundToInt() % points
        // With 8 points each index is doubled to skip the in-between names, e.g. 225 degrees gives
        // 5, then DIRECTIONS[10], "SW".
        val text = DIRECTIONS[index * (16 / points)]
        return if (translate) Localization.translate(text) else text
    }

    /**
     * The pressure trend (change per hour), or NaN when there is none; above 2/3 counts as a
     * strong one.
     */
    @JvmStatic
    fun selectTrend(weather: MomentWeather): Float = if (weather.have) weather.pressure.trend else Float.NaN

    /**
     * "Updated <when>" for the weather's update time.
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, isNight: Boolean): String {
        // Substituted weather shows when the replaced weather was updated, not the substitute.
        val time = if (weather.isSubstituted) weather.originalWeather.updateTime else weather.updateTime.value
        return Localization.format("Updated {0}", formatUpdateTimeWhen(time))
    }

    /**
     * How long ago the time was, e.g. "5 min ago"; "just now" within a minute.
     */
    @JvmStatic
    fun formatUpdateTimeWhen(gmt: Long): String {
        if (TimeUtils.isUnset(gmt)) return "?"
        // Times in the future count as 0 minutes, so they read "just now".
        val minutes = ((TimeUtils.now() - gmt) / TimeUtils.MINUTE_MILLISECONDS).coerceAtLeast(0)
        return when {
            minutes < 1 -> Localization.translate("just now")
            minutes < 60 -> Localization.format("{0} min ago", minutes.toString())
            // Hours up to 48, then whole days, both rounded down: 90 minutes gives "1 h ago", 3000
            // minutes gives "2 days ago".
            minutes < 48 * 60 -> Localization.format("{0} h ago", (minutes / 60).toString())
            else -> Localization.format("{0} days ago", (minutes / (24 * 60)).toString())
        }
    }
}

/*
 * Writes widget visuals into RemoteViews, which changes a view by naming the setter to call on it.
 */
package ui

import android.graphics.Color
import android.widget.RemoteViews
import rs.lib.mp.time.Moment
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.widget.WidgetPreferences
import kotlin.math.roundToInt

/**
 * Draws the widgets' background and weather icon into their RemoteViews.
 */
object WidgetUiUtil {
    /**
     * The chosen background colour at the chosen transparency.
     */
    @JvmStatic
    fun applyBackground(remoteViews: RemoteViews, viewId: Int, preferences: WidgetPreferences, moment: Moment) {
        // The preference is a 0 to 1 fraction turned into a byte, e.g. 0.5 gives 127.5, rounded to
        // 128; values outside the range are clamped.
        val alpha = (preferences.getBackgroundAlpha() * 255).roundToInt().coerceIn(0, 255)
        // The preference colour's own alpha byte is dropped and replaced, e.g. alpha 128 with
        // 0x336699 gives 0x80336699.
        val color = (alpha shl 24) or (preferences.backgroundColor and 0xFFFFFF)
        remoteViews.setInt(viewId, "setBackgroundColor", color)
    }

    /**
     * The icon of the weather; the mono set draws it in white.
     */
    @JvmStatic
    fun setWeatherIcon(remoteViews: RemoteViews, viewId: Int, iconSet: String, weather: MomentModel) {
        remoteViews.setImageViewResource(viewId, pickWeatherIcon(weather))
        // Other icon sets get no colour filter call.
        if (iconSet == WidgetPreferences.ICON_SET_MONO) remoteViews.setInt(viewId, "setColorFilter", Color.WHITE)
    }

    @JvmStatic
    fun pickWeatherIcon(model: MomentModel): Int {
        val weather = model.weather
        if (!weather.have) return R.drawable.wi_unknown
        val sky = weather.sky
        // The order sets priority: a thunderstorm beats snow, snow beats rain, precipitation beats
        // clouds, and only a clear sky tells night from day.
        return when {
            sky.thunderstorm.have() -> R.drawable.wi_thunderstorm
            sky.precipitation.isSnow() -> R.drawable.wi_snow
            sky.precipitation.isRain() -> R.drawable.wi_rain
            sky.clouds.value == "overcast" -> R.drawable.wi_overcast
            sky.clouds.value == "partlyCloudy" -> R.drawable.wi_partly_cloudy
            model.isNight() -> R.drawable.wi_clear_night
            else -> R.drawable.wi_clear_day
        }
    }
}

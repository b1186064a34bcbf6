/*
 * Produces display text that names a location's weather sources, preferring station details for
 * current weather and falling back to provider names or a localized Default.
 */
package ui

import android.text.SpannableStringBuilder
import i18n.Localization
import stations.StationInfoFormatter
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class WeatherProviderText(private val cityInfo: LocationInfo) {

    private fun providerName(id: String?): CharSequence {
        // A null id yields the localized Default, whereas an id for which WeatherManager has no
        // name yields an empty string.
        return id?.let { WeatherManager.getProviderName(id) ?: "" }
            ?: Localization.get("Default")
    }

    fun describeCurrent(): CharSequence {
        val spannableStringBuilder = SpannableStringBuilder()
        val id = cityInfo.getProviderId("current")
        val si = cityInfo.getStationInfo()
        if (si != null) {
            spannableStringBuilder.append(StationInfoFormatter.format(si))
        } else {
            spannableStringBuilder.append(providerName(id))
        }
        return spannableStringBuilder
    }

    fun describeAll(): CharSequence {
        var sb = SpannableStringBuilder()
        val id1 = cityInfo.getProviderId("current")
        val id2 = cityInfo.getProviderId("forecast")
        // The single word is used only when nothing at all is set; otherwise a missing forecast id
        // still gives text such as "Station X / Default".
        if (id1 == null && id2 == null && cityInfo.getStationInfo() == null) {
            sb.append(Localization.get("Default"))
        } else {
            sb.append(describeCurrent()).append(" / ").append(providerName(id2))
        }
        return sb
    }
}

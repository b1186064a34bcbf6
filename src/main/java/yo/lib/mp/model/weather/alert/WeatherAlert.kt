package yo.lib.mp.model.weather.alert

import c7.TimeUtils

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

import yo.lib.mp.model.weather.Cwf

import logging.Logger

/**
 * Properties are set only by readJson; a WeatherAlert built by its constructor alone has no id or
 * title, and writeJson on it throws.
 */
@Suppress("MemberVisibilityCanBePrivate")
class WeatherAlert(val locationId: String) {
    lateinit var id: String
        private set
    lateinit var title: String
        private set
    var summary: String? = null
        private set
    var description: String? = null
        private set
    var instruction: String? = null
        private set
    /**
     * Stays "unknown" when the JSON severity is missing or not in Cwf.ALERT_SEVERITY_SET.
     */
    var severity = "unknown"
        private set
    /**
     * Only values found in Cwf.ALERT_ICON_SET are kept; anything else leaves this null.
     */
    var icon: String? = null // wind, etc
        private set

    /**
     * start of warning
     */
    var onset: Long = 0 // actual start
        private set

    /**
     * end of warning
     */
    var ends: Long = 0
        private set

    var expires: Long = 0
        private set

    /**
     * Null when no icon was accepted; otherwise prefixed, so icon "wind" gives "alert_wind".
     */
    val iconId: String?
        get() {
            val n = icon ?: return null
            return "alert_$n"
        }

    /**
     * Falls back to the severity-based icon id when this alert has no icon of its own.
     */
    fun resolveIconId(): String {
        return iconId ?: Cwf.iconIdForSeverity(severity)
    }
    fun writeJson(map: MutableMap<String, JsonElement>)  {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "title", title)
        JsonUtil.putString(map, "summary", summary)
        JsonUtil.putString(map, "description", description)
        JsonUtil.putString(map, "instruction", instruction)
        JsonUtil.putString(map, "severity", severity)
        JsonUtil.putString(map, "icon", icon)
        JsonUtil.putString(map, "onset", TimeUtils.formatTimestamp(onset))
        JsonUtil.putString(map, "ends", TimeUtils.formatTimestamp(ends))
        JsonUtil.putString(map, "expires", TimeUtils.formatTimestamp(expires))
    }


    companion object {
        /**
         * Returns null, after logging, when id or title is missing; the other fields are optional.
         */
        fun readJson(locationId: String, json: JsonObject): WeatherAlert? {
            val result = WeatherAlert(locationId)
            val id = JsonUtil.findString(json, "id")
            if (id == null) {
                Logger.error(IllegalStateException("id missing"))
                return null
            }
            result.id = id
            val title = JsonUtil.findString(json, "title")
            if (title == null) {
                Logger.error(IllegalStateException("title missing"))
                return null
            }
            result.title = title
            result.summary = JsonUtil.findString(json, "summary")
            result.description = JsonUtil.findString(json, "description")
            result.instruction = JsonUtil.findString(json, "instruction")
            val severity = JsonUtil.findString(json, "severity")
            if (severity != null && severity in Cwf.ALERT_SEVERITY_SET) {
                result.severity = severity
            }
            val icon = JsonUtil.findString(json, "icon")
            if (icon != null && icon in Cwf.ALERT_ICON_SET) {
                result.icon = icon
            }
            // Timestamps are passed to TimeUtils.parseTimestamp even when the key is absent, so a
            // missing value gets whatever that parser returns for null.
            result.onset = TimeUtils.parseTimestamp(JsonUtil.findString(json, "onset"))
            result.ends = TimeUtils.parseTimestamp(JsonUtil.findString(json, "ends"))
            result.expires = TimeUtils.parseTimestamp(JsonUtil.findString(json, "expires"))
            return result
        }

        /**
         * Orders by severity, highest first (the comparison result is negated); alerts of equal
         * severity go by earlier onset.
         */
        val comparator: Comparator<in WeatherAlert> = Comparator<WeatherAlert> { a1, a2 ->
            var compare = Cwf.compareSeverity(a1.severity, a2.severity)
            compare = -compare
            if (compare == 0) {
                compare = a1.onset.compareTo(a2.onset)
            }
            compare
        }
    }
}

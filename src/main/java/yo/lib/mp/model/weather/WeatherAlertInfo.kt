/*
 * Tracks whether one weather alert, keyed by its id, has been read, and saves it as JSON with "id"
 * and "read" fields. Changing isRead only marks the object invalid; listeners on onChange hear
 * about it when apply is called, once per batch of changes.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import logging.Logger
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtil

class WeatherAlertInfo(val id: String) {
    @JvmField
    var onChange = EventDispatcher()

    var isRead: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var isInvalid = false

    private fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(this)
    }

    fun copy(): WeatherAlertInfo {
        val c = WeatherAlertInfo(id)
        // When isRead is true, this assignment also marks the copy invalid, so its next apply
        // dispatches.
        c.isRead = isRead
        return c
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putBoolean (map, "read", isRead)
    }

    companion object {
        /**
         * Logs and returns null when "id" is missing, so the caller can skip that entry.
         */
        fun readJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonUtil.getString(json, "id")
            if (id == null) {
                Logger.logException(IllegalStateException("id missing"))
                return null

            }
            val alertInfo = WeatherAlertInfo(id)
            alertInfo.isRead = JsonUtil.getBoolean(json, "read")
            return alertInfo
        }
    }
}

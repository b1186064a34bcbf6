/*
 * Keeps the read state of current weather alerts in a map keyed by alert id, stored as an "alerts"
 * JSON array. The infos setter moves the onInfoChange listener from the old map's entries to the
 * new ones, so a change in any info marks the set invalid and the next apply fires onChange once.
 * updateWithReport rebuilds the map from a report, keeping existing infos and their read flags for
 * ids still present and dropping the rest.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DispatchEvent
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertInfoSet {
    @JvmField
    var onChange = DispatchEvent()
    private var isInvalid = false
    var infos: Map<String, WeatherAlertInfo> = emptyMap()
        set(value) {
            if (field == value) return
            field.values.forEach() { it.onChange.remove(this::onInfoChange)}
            field = value
            value.values.forEach() { it.onChange.add(this::onInfoChange)}
        }

    private fun invalidate() {
        isInvalid = true
    }

    private fun onInfoChange(info: WeatherAlertInfo) {
        invalidate()
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.fire()
    }

    fun copy(): WeatherAlertInfoSet {
        val c = WeatherAlertInfoSet()
        val cl = infos.toMutableMap()
        // Replaces each value with its copy, so the new set listens to the copies and never to
        // this set's infos.
        cl.entries.forEach(){cl[it.key] = it.value.copy()}
        c.infos = cl
        return c
    }

    fun readAlertsJson(json: JsonElement?) {
        val list = JsonUtil.getArray(json, "alerts")
        val map = LinkedHashMap<String, WeatherAlertInfo>()
        if (list != null) {
            list.forEach {
                // A repeated id keeps the later entry; this method sets infos without calling
                // apply.
                val info = WeatherAlertInfo.readJson(it as JsonObject)
                if (info != null) {
                    map[info.id] = info
                }
            }
        }
        infos = map
    }

    fun updateWithReport(report: WeatherAlertReport?) {
        // A null report empties the set and always fires onChange.
        if (report == null) {
            infos = emptyMap()
            invalidate()
            apply()
            return
        }
        val updatedInfos = LinkedHashMap<String, WeatherAlertInfo>()
        report.alerts.forEach {
            var info = infos[it.id]
            if (info == null) {
                info = WeatherAlertInfo(it.id)
            }
            updatedInfos[it.id] = info
        }
        infos = updatedInfos
        // Forced invalidation makes onChange fire even when the set of ids did not change.
        invalidate()
        apply()
    }

    fun writeAlertsJson(parent: MutableMap<String, JsonElement>) {
        val list = ArrayList<JsonElement>()
        infos.forEach {
            val w = LinkedHashMap<String, JsonElement>()
            it.value.writeJson(w)
            list.add(JsonObject(w))
        }
        JsonUtil.putElement(parent, "alerts", JsonArray(list))
    }
}

/*
 * Keeps a forecast as a list of intervals, each with its own MomentWeather, read from either a
 * forecast answer or the nowcasting part of a current answer. The record-level update time and
 * provider id are read before the intervals because readIntervals stamps that update time and the
 * source "forecast" on every interval's weather. Writing moves the update time back to the record
 * level. findWeatherAt picks the first interval with start <= time < end, so the end itself
 * belongs to the next interval.
 */
package yo.lib.mp.model.weather.cache

import c7.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.MomentWeather

/**
 * A forecast (or nowcasting) record: the weather of consecutive time intervals,
 * "intervals": [{"start": <time>, "end": <time>, ...weather}].
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {
    class Interval(val start: Long, val end: Long, val weather: MomentWeather)

    var intervals: List<Interval> = emptyList()
        private set

    var updateTime = 0L
        private set

    var url: String? = null
        private set

    fun setUrl(value: String) {
        url = value
    }

    /**
     * The weather of the interval that holds the time, or null.
     */
    fun findWeatherAt(gmt: Long): MomentWeather? = intervals.firstOrNull { gmt >= it.start && gmt < it.end }?.weather

    fun readForecastJson(json: JsonObject?) {
        doReadWeatherJson(json)
    }

    /**
     * Nowcasting comes inside a current response: the update time and provider of its weather,
     * the intervals of the nowcasting object.
     */
    fun readNowcastingJson(weather: JsonObject?, nowcasting: JsonObject) {
        updateTime = TimeUtils.parseTime(JsonUtil.findString(weather, "updateTime/value"))
        sourceProviderId = JsonUtil.findString(weather, "provider/id")
        readIntervals(JsonUtil.getArray(nowcasting, "intervals"))
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        // A null weather object leaves the previous intervals and isWeatherLoaded unchanged.
        if (json == null) return
        updateTime = TimeUtils.parseTime(JsonUtil.findString(json, "updateTime/value"))
        sourceProviderId = JsonUtil.findString(json, "provider/id")
        readIntervals(JsonUtil.getArray(json, "intervals"))
    }

    private fun readIntervals(array: JsonArray?) {
        intervals = array.orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val start = TimeUtils.parseTime(JsonUtil.getString(o, "start"))
            val end = TimeUtils.parseTime(JsonUtil.getString(o, "end"))
            // Non-objects, an unset start and an end not after the start drop the interval.
            if (TimeUtils.isUnset(start) || end <= start) return@mapNotNull null
            val weather = MomentWeather()
            weather.readJson(o)
            weather.updateTime.value = updateTime
            weather.source = "forecast"
            Interval(start, end, weather)
        }.sortedBy { it.start }
        // Set even when no interval survived, so an empty list still counts as loaded weather.
        isWeatherLoaded = true
    }

    override fun doWriteWeatherJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.getOrCreateMap(map, "updateTime").also { JsonUtil.putString(it, "value", TimeUtils.formatTime(updateTime)) }
        sourceProviderId?.let { id -> JsonUtil.getOrCreateMap(map, "provider").also { JsonUtil.putString(it, "id", id) } }
        map["intervals"] = JsonArray(intervals.map { interval ->
            val m = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(m, "start", TimeUtils.formatTime(interval.start))
            JsonUtil.putString(m, "end", TimeUtils.formatTime(interval.end))
            interval.weather.writeJson(m)
            // Left out per interval since the record writes it once and readIntervals restores it.
            m.remove("updateTime")
            JsonObject(m)
        })
    }

    override fun createCopy(): WeatherCacheRecord {
        val copy = ForecastWeatherRecord(locationId, requestId, providerId)
        // Copies through toJson and readJson, so the copy gets only what toJson writes, with its
        // own interval objects.
        copy.readJson(toJson())
        return copy
    }
}

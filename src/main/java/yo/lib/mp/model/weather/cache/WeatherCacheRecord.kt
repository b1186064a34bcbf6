/*
 * Serves as the common base of cached weather records: it holds the download bookkeeping and error
 * shared by every kind, and leaves the weather itself to subclasses through doReadWeatherJson and
 * doWriteWeatherJson. readJson and toJson handle the base fields first, then the subclass hooks,
 * with the weather under the "weather" key.
 */
package yo.lib.mp.model.weather.cache

import c7.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil

/**
 * What the cache keeps of one weather request (location, request, provider): the weather, when
 * it was downloaded, how long the server lets it be used (outdatedAgeSec, -1 when unknown), and
 * the error of the last failed download.
 */
abstract class WeatherCacheRecord(val locationId: String, val requestId: String, val providerId: String) {
    var error: RsError? = null
    var downloadTime = 0L
        private set
    var successfulDownloadTime = 0L
        private set
    /**
     * Example: a successful download at T with 600 makes isOutdated() true from T + 600,000 ms on;
     * -1 makes the record outdated at any time.
     */
    var outdatedAgeSec = -1
    var stationId: String? = null
    var isSavePending = false
    var sourceProviderId: String? = null
    var isWeatherLoaded = false

    val downloadTimeAsDate: Long
        get() = downloadTime

    /**
     * isOutdated measures from successfulDownloadTime, not from this one.
     */
    fun setDownloadTime(time: Long) {
        downloadTime = time
    }

    fun setSuccessfulDownloadTime(time: Long) {
        successfulDownloadTime = time
    }

    /**
     * The server's max-age has passed since the last good download (or there was none), so the
     * weather should be downloaded again.
     */
    fun isOutdated(): Boolean = !isWeatherLoaded || outdatedAgeSec < 0 ||
        TimeUtils.now() >= successfulDownloadTime + outdatedAgeSec * 1000L

    fun readWeatherJson(json: JsonObject?) {
        doReadWeatherJson(json)
    }

    fun readJson(json: JsonObject) {
        downloadTime = TimeUtils.parseTime(JsonUtil.getString(json, "downloadTime"))
        successfulDownloadTime = TimeUtils.parseTime(JsonUtil.getString(json, "successfulDownloadTime"))
        outdatedAgeSec = JsonUtil.getInt(json, "outdatedAgeSec", -1)
        stationId = JsonUtil.getString(json, "stationId")
        // A stored error without an id gets the id "error".
        error = JsonUtil.getObject(json, "error")?.let {
            RsError(JsonUtil.getString(it, "id") ?: "error", JsonUtil.getString(it, "message"), JsonUtil.getString(it, "details"))
        }
        doReadJson(json)
        // The weather is read after the base fields and doReadJson.
        readWeatherJson(JsonUtil.getObject(json, "weather"))
        // The stored top-level id replaces the one the weather carried only when present.
        sourceProviderId = JsonUtil.getString(json, "sourceProviderId") ?: sourceProviderId
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "locationId", locationId)
        JsonUtil.putString(map, "requestId", requestId)
        JsonUtil.putString(map, "providerId", providerId)
        JsonUtil.putString(map, "downloadTime", TimeUtils.formatTime(downloadTime))
        JsonUtil.putString(map, "successfulDownloadTime", TimeUtils.formatTime(successfulDownloadTime))
        JsonUtil.putInt(map, "outdatedAgeSec", outdatedAgeSec)
        JsonUtil.putString(map, "stationId", stationId)
        JsonUtil.putString(map, "sourceProviderId", sourceProviderId)
        error?.let { e ->
            val m = JsonUtil.getOrCreateMap(map, "error")
            JsonUtil.putString(m, "id", e.id)
            JsonUtil.putString(m, "message", e.userMessage)
            JsonUtil.putString(m, "details", e.details)
        }
        // Weather is written only once loaded, so a record without weather is stored without the
        // "weather" key and, for ForecastWeatherRecord, stays unloaded when read back.
        if (isWeatherLoaded) doWriteWeatherJson(JsonUtil.getOrCreateMap(map, "weather"))
        doWriteJson(map)
        return JsonObject(map)
    }

    abstract fun createCopy(): WeatherCacheRecord

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected abstract fun doReadWeatherJson(json: JsonObject?)

    protected open fun doWriteJson(map: MutableMap<String, JsonElement>) {
    }

    protected abstract fun doWriteWeatherJson(map: MutableMap<String, JsonElement>)

    override fun toString(): String =
        "${javaClass.simpleName}(downloadTime=${TimeUtils.formatTime(downloadTime)}, outdatedAgeSec=$outdatedAgeSec, error=$error)"

    /**
     * Receives the record, or null when there is none.
     */
    fun interface Callback {
        fun onFinish(record: WeatherCacheRecord?)
    }
}

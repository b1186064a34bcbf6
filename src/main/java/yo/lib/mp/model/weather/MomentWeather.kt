/*
 * Holds one moment's weather and converts it to and from the server's JSON shape, handing each
 * part (temperature, sky, wind, pressure, visibility, UV index, water) to its own entity. readJson
 * fills the parts or, on null, clears them; writeJson and toJson write back only parts that hold
 * something. Fields outside the JSON (source, substitution, error, expiration age, original
 * weather) are kept apart, so setContent and clone copy the JSON first and those fields
 * afterwards. isExpired compares the update time plus expirationAgeMs with the clock.
 */
package yo.lib.mp.model.weather

import c7.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil

/**
 * The weather at one moment: what the server says (temperature, sky, wind, ...), where it comes
 * from ("current" or "forecast", the provider), and how fresh it is. When the weather of one
 * source is replaced by another's (e.g. an old current observation by the forecast), it is
 * "substituted" and [originalWeather] tells about the replaced one.
 */
class MomentWeather : Cloneable {
    /**
     * True once readJson got an object; WeatherUtil's formatters and isExpired treat a weather
     * without it as empty.
     */
    @JvmField var have = false
    @JvmField val updateTime = TimeValue()
    @JvmField var providerId: String? = null
    @JvmField var link: Link? = null
    @JvmField var isSubstituted = false
    @JvmField val originalWeather = OriginalWeather()
    @JvmField val temperature = FloatValue()

    /**
     * Change of the temperature in the next hours, degrees per hour (NaN when unknown).
     */
    @JvmField var temperatureTrend = Float.NaN
    @JvmField val sky = Sky()
    @JvmField val wind = Wind()
    @JvmField val pressure = Pressure()
    @JvmField val visibility = FloatValue()
    @JvmField val ultraVioletIndex = IntValue()
    @JvmField val water = Water()

    /**
     * "current" or "forecast": the cache record the weather was taken from.
     */
    @JvmField var source: String? = null

    @JvmField var error: RsError? = null

    /**
     * Age after the update time from which the weather counts as expired.
     */
    @JvmField var expirationAgeMs = DEFAULT_EXPIRATION_AGE_MS

    fun isSubstituted(): Boolean = isSubstituted

    fun getSource(): String? = source

    fun getError(): RsError? = error

    /**
     * False when there is no weather or no update time. Example: with the default age of 3 hours,
     * a weather updated at time T is expired once now passes T + 10,800,000 ms.
     */
    fun isExpired(): Boolean = have && !TimeUtils.isUnset(updateTime.value) &&
        TimeUtils.now() > updateTime.value + expirationAgeMs

    /**
     * Resets every part but leaves expirationAgeMs and originalWeather as they are.
     */
    fun clear() {
        have = false
        updateTime.value = 0L
        providerId = null
        link = null
        isSubstituted = false
        source = null
        error = null
        temperature.clear()
        temperatureTrend = Float.NaN
        sky.clear()
        wind.clear()
        pressure.clear()
        visibility.clear()
        ultraVioletIndex.clear()
        water.swimmingTemperature.clear()
    }

    /**
     * Reads the server's weather object; null clears the weather.
     */
    fun readJson(json: JsonObject?) {
        if (json == null) {
            clear()
            return
        }
        // Only the JSON-borne fields are set here; source, isSubstituted, error and
        // expirationAgeMs keep their values, so callers set those separately.
        have = true
        updateTime.value = TimeUtils.parseTime(JsonUtil.findString(json, "updateTime/value"))
        providerId = JsonUtil.findString(json, "provider/id")
        link = JsonUtil.findString(json, "link/url")?.let { Link(it) }
        temperature.readJson(JsonUtil.getObject(json, "temperature"))
        temperatureTrend = JsonUtil.getFloat(json, "temperatureTrend")
        sky.readJson(JsonUtil.getObject(json, "sky"))
        wind.readJson(JsonUtil.getObject(json, "wind"))
        pressure.readJson(JsonUtil.getObject(json, "pressure"))
        visibility.readJson(JsonUtil.getObject(json, "visibility"))
        ultraVioletIndex.readJson(JsonUtil.getObject(json, "uvIndex"))
        // Water is reached through a path; when findObject yields null the entity's readJson
        // clears it.
        water.swimmingTemperature.readJson(JsonUtil.findObject(json, "water/swimmingTemperature"))
    }

    /**
     * Writes what the weather holds; parts without a value are left out.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (!TimeUtils.isUnset(updateTime.value)) {
            JsonUtil.getOrCreateMap(map, "updateTime").also { JsonUtil.putString(it, "value", TimeUtils.formatTime(updateTime.value)) }
        }
        providerId?.let { id -> JsonUtil.getOrCreateMap(map, "provider").also { JsonUtil.putString(it, "id", id) } }
        link?.url?.let { url -> JsonUtil.getOrCreateMap(map, "link").also { JsonUtil.putString(it, "url", url) } }
        temperature.writeJson(map, "temperature")
        JsonUtil.putFloat(map, "temperatureTrend", temperatureTrend)
        // Sky, wind and water are built in their own maps first and added only when non-empty, so
        // a weather without them writes no empty objects.
        val sky = LinkedHashMap<String, JsonElement>()
        this.sky.writeJson(sky)
        if (sky.isNotEmpty()) map["sky"] = JsonObject(sky)
        val wind = LinkedHashMap<String, JsonElement>()
        this.wind.writeJson(wind)
        if (wind.isNotEmpty()) map["wind"] = JsonObject(wind)
        pressure.writeJson(map, "pressure")
        visibility.writeJson(map, "visibility")
        ultraVioletIndex.writeJson(map, "uvIndex")
        val water = LinkedHashMap<String, JsonElement>()
        this.water.swimmingTemperature.writeJson(water, "swimmingTemperature")
        if (water.isNotEmpty()) map["water"] = JsonObject(water)
    }

    fun toJson(): JsonObject = LinkedHashMap<String, JsonElement>().also { writeJson(it) }.let { JsonObject(it) }

    /**
     * Makes this weather a copy of the other.
     */
    fun setContent(other: MomentWeather) {
        // Round-trips through JSON so every part is copied by value; a source without weather is
        // cleared instead. The non-JSON fields are assigned afterwards because clear() would have
        // reset source and error.
        readJson(if (other.have) other.toJson() else null)
        isSubstituted = other.isSubstituted
        source = other.source
        error = other.error
        expirationAgeMs = other.expirationAgeMs
        originalWeather.source = other.originalWeather.source
        originalWeather.error = other.originalWeather.error
        originalWeather.isExpired = other.originalWeather.isExpired
        originalWeather.updateTime = other.originalWeather.updateTime
    }

    /**
     * Copies through setContent, so the clone gets its own entity objects; the RsError objects are
     * shared.
     */
    public override fun clone(): Any = MomentWeather().also { it.setContent(this) }

    fun dispose() {
    }

    override fun toString(): String {
        // Without weather only the error is shown, e.g. "no weather, error=...".
        if (!have) return "no weather" + (error?.let { ", error=$it" } ?: "")
        val sb = StringBuilder()
        sb.append("temperature=").append(temperature)
        sb.append(", clouds=").append(sky.clouds)
        if (sky.precipitation.have()) sb.append(", precipitation=").append(sky.precipitation.mode)
        if (sky.thunderstorm.have()) sb.append(", thunderstorm")
        sb.append(", wind=").append(wind.speed).append(" m/s from ").append(wind.direction)
        sb.append(", pressure=").append(pressure)
        sb.append(", provider=").append(providerId)
        sb.append(", updateTime=").append(TimeUtils.formatTime(updateTime.value))
        sb.append(", source=").append(source)
        if (isSubstituted) sb.append(", substituted")
        return sb.toString()
    }

    companion object {
        /**
         * Three hours, the expirationAgeMs every new weather starts with.
         */
        const val DEFAULT_EXPIRATION_AGE_MS = 3 * TimeUtils.HOUR_MILLISECONDS
    }
}

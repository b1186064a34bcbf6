/*
 * Holds a weather state picked by the user, the time it was set and how long it stays valid, and
 * round-trips all of it through JSON. selectWeatherId resets the sky and rebuilds clouds,
 * precipitation, thunderstorm and description from one id, then stamps the observation time.
 * isIdMatchingWeather checks the same ids against any MomentWeather. apply marks the state for
 * saving and dispatches onChange; clear calls it, but selectWeatherId and setContent do not, so
 * callers of those must call apply themselves. Most mutating methods first call start() on the
 * TaskThread captured at construction.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import i18n.Localization
import p5.Platform
import o4.ResolutionSuffixes
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.TaskThread
import c7.TimeUtils

class UserWeather {
    val onChange = EventDispatcher()
    @JvmField
    val weather = MomentWeather()
    /**
     * Set to true by apply; nothing in this class sets it back to false.
     */
    var isSavePending = false
    /**
     * Captured once at construction: the current thread when Platform reports one, otherwise the
     * default thread.
     */
    private val threadController: TaskThread = Platform.getCurrentThread() ?: Platform.getDefaultThread()
    @JvmField
    var gmtObserved: Long = 0L
    @JvmField
    var weatherId: String? = null
    // 15 minutes
    var expirationAgeMs = 15 * 60 * 1000L
        set(value) {
            if (field == value) return
            field = value
        }

    init {
        weather.clear()
    }

    private fun writeJson(parent: MutableMap<String, JsonElement>) {
        val w = LinkedHashMap<String, JsonElement>()
        weather.writeJson(w)
        parent["weather"] = JsonObject(w)
        // Stored as a formatted time string, which readJson turns back into a number with
        // parseTime.
        JsonUtil.putString(parent, "gmtObserved", TimeUtils.formatTime(gmtObserved))
        JsonUtil.putString(parent, "weatherId", weatherId)
        JsonUtil.putLong(parent, "expirationAgeMs", expirationAgeMs)
    }

    /**
     * Has no change check, so every call marks a save as pending and notifies listeners.
     */
    fun apply() {
        isSavePending = true
        onChange.dispatch(this)
    }

    fun clear() {
        threadController.start()
        gmtObserved = 0L
        // Resets to the same 15-minute default used by the initializer and by readJson; weatherId
        // is left as it is.
        expirationAgeMs = 15 * 60 * 1000L
        weather.clear()
        apply()
    }

    fun isExpired(): Boolean {
        threadController.start()
        if (TimeUtils.isUnset(gmtObserved)) return true
        val nowMs = TimeUtils.now()
        // With the default age, a value observed at T expires only once now exceeds T + 900000; at
        // exactly T + 900000 it is still valid.
        return nowMs > gmtObserved + expirationAgeMs
    }

    fun readJson(json: JsonObject) {
        weather.readJson(json["weather"]?.let { ResolutionSuffixes.toJsonObject(it) })
        gmtObserved =  TimeUtils.parseTime(JsonUtil.getString(json, "gmtObserved"))
        // A missing key falls back to the 15-minute default.
        expirationAgeMs = JsonUtil.getLong(json, "expirationAgeMs", 15 * 60 * 1000L)
        weatherId = JsonUtil.getString(json, "weatherId")
    }

    fun selectWeatherId(id: String) {
        weatherId = id
        threadController.start()
        val sky = weather.sky
        sky.clear()

        // The four when blocks run in order: cloud-only ids drop precipitation and thunder, cloud
        // ids set their cover, precipitation ids force overcast, and precipitation ids set their
        // mode. An unknown id leaves only the cleared sky, a description from getDescriptionForId
        // and a new timestamp.
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                val precipitation = sky.precipitation
                sky.thunderstorm.setHave(false)
                precipitation.clear()
                precipitation.mode = "no"
                precipitation.error = null
            }
        }

        when (id) {
            "clear" -> sky.clouds.value = "clear"
            "partlyCloudy" -> sky.clouds.value = "partlyCloudy"
            "overcast" -> sky.clouds.value = "overcast"
        }

        when (id) {
            "thunderstorm" -> sky.clouds.value = "overcast"
            "snowAndRain" -> sky.clouds.value = "overcast"
            "rain" -> sky.clouds.value = "overcast"
            "snow" -> sky.clouds.value = "overcast"
        }

        when (id) {
            "thunderstorm" -> {
                val precipitation = sky.precipitation
                precipitation.clear()
                precipitation.mode = "rain"
                precipitation.error = null
                // Thunderstorm reuses the rain mode plus the thunder flag, so
                // isIdMatchingWeather("rain") also holds after selecting "thunderstorm".
                sky.thunderstorm.setHave(true)
            }
            "snowAndRain" -> {
                val precipitation = sky.precipitation
                precipitation.clear()
                precipitation.mode = "snowAndRain"
                precipitation.error = null
            }
            "rain" -> {
                val precipitation = sky.precipitation
                precipitation.clear()
                precipitation.mode = "rain"
                precipitation.error = null
            }
            "snow" -> {
                val precipitation = sky.precipitation
                precipitation.clear()
                precipitation.mode = "snow"
                precipitation.error = null
            }
        }

        sky.description.value = UserWeather.getDescriptionForId(id)
        // Selecting counts as a fresh observation, so the expiry window restarts now.
        gmtObserved = TimeUtils.now()
    }

    /**
     * weatherId is not copied, only the time, the age and the weather.
     */
    fun setContent(userWeather: UserWeather) {
        threadController.start()
        gmtObserved = userWeather.gmtObserved
        expirationAgeMs = userWeather.expirationAgeMs
        weather.setContent(userWeather.weather)
    }


    fun toJson(): JsonObject {
        val w = LinkedHashMap<String, JsonElement>()
        writeJson(w)
        return JsonObject(w)
    }

    companion object {
        /**
         * Returns null when idToDescription has no entry for the id; otherwise returns the
         * translated template.
         */
        fun getDescriptionForId(id: String): String? {
            var descriptionTemplate = idToDescription.get(id)
            if (descriptionTemplate != null) {
                descriptionTemplate = Localization.translate(descriptionTemplate)
            }
            return descriptionTemplate
        }
        /**
         * Each id tests a single field: "rain" matches any weather whose precipitation mode is
         * rain, whatever the clouds, and an unknown id never matches.
         */
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean {
            val sky = weather.sky
            return when (id) {
                "clear" -> sky.clouds.value == "clear"
                "partlyCloudy" -> sky.clouds.value == "partlyCloudy"
                "overcast" -> sky.clouds.value == "overcast"

                "rain" -> sky.precipitation.mode == "rain"
                "snow" -> sky.precipitation.mode == "snow"
                "snowAndRain" -> sky.precipitation.mode == "snowAndRain"

                "thunderstorm" -> sky.thunderstorm.have()
                else -> false
            }
        }
    }
}

/*
 * Keeps the program-wide weather state in one object. setup must run first: it names the cache
 * folder, drops the old cache so the next cache access builds a new one there, loads the user
 * weather and the alert read flags from that folder, and wires their change signals to the cache
 * and to saving. Download tasks report their start and finish here; the finish records provider
 * names and passes the task to the cache.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import p5.Log
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FileSystem
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * The program's weather: the cache of downloaded records (kept in a folder), the weather the
 * user picked by hand, the read flags of alerts, and the weather downloads under way.
 */
object WeatherManager {
    const val ALERT_INFO_FILE_NAME = "alert_infos.json"

    private var cachePath: String? = null
    private var _cache: WeatherCache? = null

    /**
     * Made on first use, after [setup] named its folder.
     */
    val cache: WeatherCache
        get() = _cache ?: WeatherCache(checkNotNull(cachePath) { "WeatherManager.setup() not called" }).also { _cache = it }

    var userWeather = UserWeather()
        private set

    var alertInfoSet = WeatherAlertInfoSet()
        private set

    private val runningDownloads = ArrayList<WeatherDownloadTask>()
    private val providerNames = HashMap<String, String>()

    /**
     * Starts over with the cache in the given folder, reading the user weather and the alert
     * read flags saved there.
     */
    fun setup(path: String) {
        cachePath = path
        // Dropped so the cache getter builds a cache for the new folder.
        _cache = null
        runningDownloads.clear()
        userWeather = UserWeather()
        FileSystem.readText("$path/${WeatherCache.USER_WEATHER_FILE_NAME}")?.let { text ->
            parse(text)?.let { userWeather.readJson(it) }
        }
        // The listener goes through the cache getter, so the first change creates the cache if
        // nothing did before.
        userWeather.onChange.add { _: Any? -> cache.userWeatherPending() }
        alertInfoSet = WeatherAlertInfoSet()
        FileSystem.readText("$path/$ALERT_INFO_FILE_NAME")?.let { text -> alertInfoSet.readAlertsJson(parse(text)) }
        alertInfoSet.onChange.add { _: Any? -> saveAlertInfos() }
    }

    /**
     * Bad JSON is logged and treated as no file, so setup goes on with empty state.
     */
    private fun parse(text: String): JsonObject? = try {
        JsonUtil.parseObject(text)
    } catch (e: IllegalArgumentException) {
        Log.w("WeatherManager, bad file, $e")
        null
    }

    private fun saveAlertInfos() {
        val map = LinkedHashMap<String, JsonElement>()
        alertInfoSet.writeAlertsJson(map)
        // Written by starting a FileIo task, into the folder of the cache, so setup must have run.
        FileIo.write("${cache.weatherCachePath}/$ALERT_INFO_FILE_NAME", JsonUtil.stringify(JsonObject(map))).start()
    }

    fun getRunningDownloads(): List<WeatherDownloadTask> = runningDownloads

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        runningDownloads.add(task)
    }

    /**
     * Hands a finished download to the cache; a cancelled one brings nothing. The provider's name
     * is known under its id in the answer and under the request's resolved id, which the cache and
     * the location's server info use.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        runningDownloads.remove(task)
        // Removed before the check, so cancelled tasks also leave the list.
        if (task.isCancelled) return
        val provider = JsonUtil.findObject(task.json, "weather/provider")
        val id = JsonUtil.getString(provider, "id")
        val name = JsonUtil.getString(provider, "name")
        if (id != null && name != null) {
            providerNames[id] = name
            providerNames[task.request.resolveProviderId()] = name
        }
        cache.afterWeatherDownload(task)
    }

    /**
     * The provider used when neither the request nor the location names one.
     */
    fun getDefaultProviderId(requestId: String): String = DEFAULT_PROVIDER_ID

    fun getProviderName(id: String): String? = providerNames[id]

    /**
     * Cuts at the first " (", e.g. "Name (Region)" gives "Name"; an unknown id gives the id
     * itself.
     */
    fun getShortProviderName(id: String): String? = providerNames[id]?.substringBefore(" (") ?: id

    const val DEFAULT_PROVIDER_ID = "default"
}

/*
 * Loads one weather cache record without blocking the caller. doStart builds the file path from
 * the request, Worker.run reads the text off the calling thread, and the callback parses it, fills
 * [record] and finishes the task. buildCacheRecord is the one place that maps a request to a
 * record type, so it can be used without running the task.
 */
package yo.lib.mp.model.weather.cache

import p5.Log
import rs.lib.mp.file.FileSystem
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.thread.Worker
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Reads the cache record of a request from its file, off the calling thread. [record] stays
 * null when there is no file or it can't be read.
 */
class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task() {
    var record: WeatherCacheRecord? = null
        private set

    override fun doStart() {
        // The file name comes from the location, the request id and the resolved provider, so each
        // provider's data for the same request has its own file.
        val path = WeatherManager.cache.weatherCachePath + "/" +
            WeatherCache.createCacheFileName(request.locationId, request.requestId, request.resolveProviderId())
        Worker.run({ FileSystem.readText(path) }) { text ->
            if (isFinished) return@run
            if (text != null) {
                try {
                    // Text that isn't a JSON object goes through the same catch as malformed JSON,
                    // so either case only logs a warning.
                    val json = JsonUtil.parseObject(text) ?: throw IllegalArgumentException("not an object")
                    record = buildCacheRecord(request).also { it.readJson(json) }
                } catch (e: IllegalArgumentException) {
                    Log.w("WeatherCacheRecordLoadTask, bad file $path, $e")
                }
            }
            // done() runs for a missing or unreadable file too, so a finished task with a null
            // [record] means there was nothing usable.
            done()
        }
    }

    companion object {
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {
            val providerId = request.resolveProviderId()
            // Only the exact id "current" gets a CurrentWeatherRecord; every other request id is
            // read as a forecast.
            return if (request.requestId == "current") {
                CurrentWeatherRecord(request.locationId, request.requestId, providerId)
            } else {
                ForecastWeatherRecord(request.locationId, request.requestId, providerId)
            }
        }
    }
}

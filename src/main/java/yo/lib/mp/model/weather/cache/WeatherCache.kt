/*
 * Keeps weather cache records in memory, keyed by location, request kind and optional provider,
 * and writes them to JSON files in batches. A finished WeatherDownloadTask enters through
 * afterWeatherDownload. That path builds or updates records, updates the server location info,
 * schedules the deferred validation and dispatches a WeatherChangeEvent. Validation purges expired
 * records at most once a day, then starts a SaveTask for records flagged isSavePending. A save
 * requested while another is running only sets a flag, and one follow-up task starts when the
 * running one finishes. afterWeatherDownload, getRecord and both putRecord overloads check that
 * they run on the platform thread controller's thread.
 */
package yo.lib.mp.model.weather.cache

import c7.TimeUtils

import kotlinx.serialization.json.JsonObject

import json.jsonObjectOrNull
import json.jsonPrimitiveOrNull

import p5.Debug
import p5.Log
import p5.Platform

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FsFile
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.DeferredAction

import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

import logging.Logger

class WeatherCache(val weatherCachePath: String) {
    var onWeatherChange = EventDispatcher()
    /**
     * A LinkedHashMap keeps records in the order their keys were first inserted, so
     * findRecordsToSave collects them in that order.
     */
    private val recordMap: MutableMap<String, WeatherCacheRecord> = LinkedHashMap()
    @JvmField
    var onSaveTaskLaunch = EventDispatcher()
    /**
     * Non-null while a SaveTask is in flight. save() uses it to decide between starting a task and
     * deferring.
     */
    private var runningSaveTask: Task? = null
    /**
     * Set when save() is called during a running save; onSaveTaskFinish reads and clears it.
     */
    private var isSavePending = false
    /**
     * Starts at 0, so the first purgeRecords call always runs.
     */
    private var lastPurgeGmt: Long = 0
    /**
     * Runs onValidate later through the platform thread controller. Every change that may need
     * purging or saving calls schedule() on it.
     */
    private val validateAction = DeferredAction(::onValidate, "WeatherCache.validate", Platform.threadController)
    /**
     * Detaches itself from the finished task first. It then either starts one follow-up SaveTask
     * with the records flagged in the meantime and re-attaches to it, or clears runningSaveTask so
     * the next save() starts a task directly.
     */
    private val onSaveTaskFinish = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            if (isSavePending) {
                isSavePending = false
                Log.info("restarting save task ...")
                runningSaveTask = SaveTask(findRecordsToSave())
                runningSaveTask?.name = "myRunningSaveTask"
                runningSaveTask?.onFinishSignal?.addListener(this)
                runningSaveTask?.start()
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * The ids name the record that changed. providerId is null when an error occurs for a request
     * without an explicit provider.
     */
    class WeatherChangeEvent(var locationId: String, var requestId: String, var providerId: String?) : Event("change")

    /**
     * Called when the download task finished without error.
     * Reads the weather json, creates cache records and puts them to the cache.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val json = task.json?.jsonObjectOrNull
        if (json == null) {
            throw IllegalStateException("Required value was null.")
        }
        val requestId = request.requestId
        val locationId = request.locationId
        val weatherJson = json["weather"]?.jsonObjectOrNull
        /**
         * The normalized location id becomes the record's location id and the basis of its cache
         * key.
         */
        val cacheKey = LocationId.normalizeIdNotNull(request.locationId)
        /**
         * If weather.provider.id is missing, the whole response is rejected with an exception
         * after the request is put into the logger context.
         */
        val serverProviderId = JsonUtils.getString(JsonUtils.getObject(weatherJson, "provider"), "id")
        if (serverProviderId == null) {
            Logger.setContext("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }

        if (Debug.logEnabled) {
            Log.info("WeatherCache.onWeatherDownloadSuccess(), url=" + task.url)
        }
        /**
         * Records are keyed by the resolved provider id. The server's id is compared only for
         * foreca-nowcasting requests, and a mismatch is only logged.
         */
        val providerId = request.resolveProviderId()
        if (request.providerId == "foreca-nowcasting" && request.providerId != serverProviderId) {
            Logger.setContext("serverProviderId", serverProviderId)
            Logger.setContext("url", task.url)
            Logger.logException(IllegalStateException("requested foreca-nowcasting mismatch"))
        }

        when (requestId) {
            "current" -> {
                val currentRecord = CurrentWeatherRecord(cacheKey, requestId, providerId)
                val alertReportJson = json["alertReport"]?.jsonObjectOrNull
                currentRecord.readAlertReportJson(alertReportJson)
                currentRecord.readWeatherJson(weatherJson)
                updateCache(request, json, currentRecord)

                // A current response may also carry a nowcasting block. It is stored as a separate
                // record under a synthetic "nowcasting" request for the same location and
                // requested provider. Both records come from the same json, so both get the same
                // httpHeaders max-age.
                val nowcastingJson = JsonUtils.getObject(json, "nowcasting")
                if (nowcastingJson != null) {
                    val nowcastingRequest = WeatherRequest(locationId, "nowcasting", request.providerId)
                    val nowcastingRecord = ForecastWeatherRecord(cacheKey, "nowcasting", providerId)
                    nowcastingRecord.readNowcastingJson(weatherJson, nowcastingJson)
                    updateCache(nowcastingRequest, json, nowcastingRecord)
                }
            }

            "forecast" -> {
                val record = ForecastWeatherRecord(cacheKey, requestId, providerId)
                record.readForecastJson(weatherJson)
                record.setUrl(task.url)
                val updateTime = record.updateTime
                val gmt = TimeUtils.now()
                // 2 * 86400000 ms is two days. For example, an update time 50 hours old only logs
                // a warning, and the record is still cached.
                if (gmt - updateTime > 2 * 86400000L) {
                    Log.warning("ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTime, gmt=$gmt")
                }
                updateCache(request, json, record)
            }
            else -> {
                // Unknown ids throw before location info, validation and the change event are
                // reached.
                throw IllegalArgumentException("Unknown request type $requestId")
            }
        }
        updateServerLocationInfo(task)

        validateAction.schedule()
        val change = WeatherChangeEvent(locationId, requestId, providerId)
        onWeatherChange.dispatchEvent(change)
    }

    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = TimeUtils.now()
        // With createIfMissing true a record is always returned, so the error is cached even for a
        // request never seen before. An existing record keeps its weather; only the error,
        // download time, station and save flag change.
        val record = getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        validateAction.schedule()
        // Unlike the success path, this event carries request.providerId as is, which may be null.
        val change = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
        onWeatherChange.dispatchEvent(change)
    }

    /**
     * Each record is serialized when the task is constructed, so the files hold the state at that
     * moment. The user weather file is added only when its own flag is set, and that flag is
     * cleared right away.
     */
    private inner class SaveTask(records: List<WeatherCacheRecord>) : TaskGroup() {
        init {
            records.forEach { record ->
                FsFile(weatherCachePath).mkdirs()
                val file = FsFile("$weatherCachePath/${createCacheFileName(record)}")
                val json = JsonUtils.stringify(record.toJson())
                val task = FileIo.write(file.path, json)
                // A write failure is only logged. The record's flag was already cleared by
                // findRecordsToSave, so the record is written again only after another change
                // flags it.
                task.onFinishCallback = Task.OnFinishCallback {
                    val error = task.error
                    if (error != null) {
                        Log.error("WeatherCache.SaveTask, write failed, error=$error")
                    }
                }
                add(task)
            }
            val userWeather = WeatherManager.userWeather
            if (userWeather.isSavePending) {
                userWeather.isSavePending = false
                val file = "$weatherCachePath/$USER_WEATHER_FILE_NAME"
                val json = JsonUtils.stringify(userWeather.toJson())
                add(FileIo.write(file, json))
            }
        }

        override fun doStart() {
            // The launch event is dispatched before the group's child writes start.
            onSaveTaskLaunch.dispatchEvent(TaskEvent(TaskEvent.start()).apply { target = this@SaveTask })
            super.doStart()
        }
    }

    /**
     * Starts a task that writes the records pending save.
     * If a save task is already running, saving is repeated after it finishes.
     */
    private fun save() {
        Log.i(LOG_TAG, "WeatherCache.save()")
        Platform.threadController.checkThread()
        // One save at a time: a second call only marks a follow-up, which onSaveTaskFinish starts.
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        runningSaveTask = SaveTask(findRecordsToSave())
        runningSaveTask?.apply {
            name = "myRunningSaveTask"
            onFinishSignal.addListener(onSaveTaskFinish)
            start()
        }
    }

    /**
     * Collects the records pending save and clears their flags
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        val result = ArrayList<WeatherCacheRecord>(recordMap.size)
        for (key in recordMap.keys) {
            val record = recordMap[key]
            // Flags are cleared at collection time, so changes flagged after this point go into
            // the next save.
            if (record!!.isSavePending) {
                result.add(recordMap[key]!!)
                record.isSavePending = false
            }
        }
        return result
    }

    /**
     * Purges outdated records and saves the pending ones.
     */
    internal fun onValidate() {
        // Purging first keeps removed records out of the save, since findRecordsToSave reads only
        // from recordMap.
        purgeRecords()
        save()
    }

    /**
     * Called when downloading is finished with success
     * Reads http headers and writes them to the record
     */
    private fun updateCache(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val gmt = TimeUtils.now()

        // process http headers
        val httpHeaders = json["httpHeaders"]?.jsonObjectOrNull
        if (httpHeaders == null) {
            Log.error("WeatherCache.this.fillResponse(), httpHeaders missing")
            // Without headers the record is neither put into the cache nor flagged for saving. The
            // caller still updates location info, schedules validation and dispatches the change.
            return
        }

        val maxAgeElement = httpHeaders["maxAge"]
        val maxAgeValue = maxAgeElement?.jsonPrimitiveOrNull?.content
        // Stays -1 when maxAge is missing or not an integer; the problem is logged and the record
        // is still stored with -1.
        var maxAgeSec = -1
        if (maxAgeValue != null) {
            try {
                maxAgeSec = maxAgeValue.toInt()
            } catch (e: NumberFormatException) {
                Logger.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        } else {
            Logger.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        }

        // Values above one day are capped. For example, 172800 becomes 86400. Negative values pass
        // unchanged.
        if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
            Log.severe("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
            maxAgeSec = MAX_AGE_LIMIT_SEC
        }

        record.error = null
        record.setSuccessfulDownloadTime(gmt)
        record.outdatedAgeSec = maxAgeSec
        record.setDownloadTime(gmt)
        record.stationId = request.stationId
        record.isSavePending = true
        // Saving and the event are not requested here: isSavePending is already set above, and the
        // caller schedules validation and dispatches the change itself.
        putRecord(request, record, false, false)
    }

    /**
     * Updates the server location info with the providers and the station from the response
     */
    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val json = task.json?.jsonObjectOrNull
        if (json == null) {
            throw IllegalStateException("Required value was null.")
        }
        val requestId = request.requestId
        val locationId = request.locationId
        val providerId = request.resolveProviderId()
        val weatherJson = json["weather"]?.jsonObjectOrNull

        // A station is read only for current requests; forecast responses carry none here.
        val stationInfo = when {
            requestId == "current" -> StationInfo.fromJson(JsonUtils.getObject(weatherJson, "station"))
            else -> null
        }
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            Log.warning("WeatherManager.updateLocationInfo(), info missing, id=$locationId")
            return
        }
        val serverInfo = info.serverInfo
        when {
            requestId == "current" -> {
                // Only requests without an explicit provider update the server's provider entry.
                // Likewise, only requests without an explicit station update its station.
                if (request.providerId == null) {
                    serverInfo.setProviderId("current", providerId)
                }
                if (request.stationId == null) {
                    serverInfo.stationInfo = stationInfo
                }
            }
            requestId == "forecast" -> {
                if (request.providerId == null) {
                    serverInfo.setProviderId("forecast", providerId)
                }
            }
        }

        // Changes are applied, and the server delta is requested, only when serverInfo.isInvalid()
        // returns true.
        if (serverInfo.isInvalid()) {
            serverInfo.apply()
            info.requestDelta().setServer(true)
            info.apply()
        }
    }

    private fun log(message: String) {
        Log.debug(LOG_TAG, message)
    }

    fun afterWeatherDownload(task: WeatherDownloadTask) {
        Platform.threadController.checkThread()

        val error = task.error
        // Any non-null error takes the error path. Otherwise the success path runs, which throws
        // on a missing json or server provider id.
        if (error != null) {
            onWeatherDownloadError(task)
        } else {
            onWeatherDownloadSuccess(task)
        }
    }

    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        WeatherCacheRecordLoadTask(request).apply {
            // The callback may be null. The record passed to it is read from the task when the
            // task finishes.
            onFinishCallback = Task.OnFinishCallback { callback?.onFinish(record) }
            start()
        }
    }

    fun getRecord(request: WeatherRequest, createIfMissing: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveProviderId()
        Platform.threadController.checkThread()
        // The key is built from request.locationId as given, without the normalization putRecord
        // applies.
        val cacheKey = createCacheKey(request.locationId, request.requestId, providerId)
        if (recordMap.containsKey(cacheKey)) return recordMap[cacheKey]
        var existingFuture = recordMap[cacheKey]
        // With createIfMissing false a missing key yields null. A created record is added without
        // a save flag or change event.
        if (existingFuture == null && createIfMissing) {
            val record = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            existingFuture = record
            recordMap[cacheKey] = record
        }
        return existingFuture
    }

    /**
     * Puts the record to the cache.
     * Optionally marks it for saving and dispatches the change event.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, markSavePending: Boolean, dispatchChange: Boolean): WeatherCacheRecord {
        Platform.threadController.checkThread()

        var providerId = request.providerId
        // A request without a provider falls back to the record's provider, so both lookups reach
        // the same key.
        if (providerId == null) {
            providerId = record.providerId
        }
        var someId = request.locationId
        someId = LocationId.normalizeIdNotNull(someId)
        val cacheKey = createCacheKey(someId, request.requestId, providerId)
        recordMap[cacheKey] = record
        if (markSavePending) {
            record.isSavePending = true
            validateAction.schedule()
        }

        if (dispatchChange) {
            val change = WeatherChangeEvent(someId, request.requestId, providerId)
            onWeatherChange.dispatchEvent(change)
        }
        return record
    }

    fun userWeatherPending() {
        validateAction.schedule()
    }

    fun putRecord(record: WeatherCacheRecord) {
        Platform.threadController.checkThread()
        // The key comes from the record's own ids. This overload always dispatches the change and
        // never flags the record for saving.
        val cacheKey = createCacheKey(LocationId.normalizeIdNotNull(record.locationId), record.requestId, record.providerId)
        recordMap[cacheKey] = record
        val change = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatchEvent(change)
    }

    /**
     * Remove outdated records from memory
     */
    private fun purgeRecords() {
        Platform.threadController.checkThread()
        // at most once a day
        if (Platform.now() - lastPurgeGmt < 86400000L) {
            return
        }

        val entryIterator = recordMap.entries.iterator()
        var count = 0
        while (entryIterator.hasNext()) {
            val entry = entryIterator.next()
            val key = entry.key
            val record = recordMap[key]!!
            // Any requestId other than "forecast", including "current" and "nowcasting", uses the
            // one-day limit.
            val threshold = when (record.requestId) {
                "forecast" -> FORECAST_WEATHER_EXPIRATION_MS
                else -> CURRENT_WEATHER_EXPIRATION_MS
            }

            // For example, a current record downloaded 25 hours ago reaches the 24-hour threshold
            // and is removed. A forecast downloaded at the same time stays until 5 days have
            // passed.
            val isObsolete = Platform.now() - record.downloadTimeAsDate >= threshold
            if (!isObsolete) continue

            entryIterator.remove()
            count++
        }
        // Updated even when nothing was removed, which starts the next one-day wait.
        lastPurgeGmt = Platform.now()
        if (count != 0) {
            Log.i(LOG_TAG, "purgeRecords: purged $count. Record count ${recordMap.size}")
        }
    }

    companion object {
        const val CACHE_FILE_EXTENSION = ".json"
        private const val LOG_TAG = "WeatherCache"
        const val USER_WEATHER_FILE_NAME = "user_weather.json"
        /**
         * 86400000 ms, one day.
         */
        private const val CURRENT_WEATHER_EXPIRATION_MS = (60 * 60) * 1000 * 24L
        /**
         * 432000000 ms, five days.
         */
        private const val FORECAST_WEATHER_EXPIRATION_MS = (60 * 60) * 1000 * 24 * 5L

        // one day in seconds
        private const val MAX_AGE_LIMIT_SEC = 60 * 60 * 24

        fun createCacheFileName(record: WeatherCacheRecord): String {
            val result = createCacheFileName(record.locationId, record.requestId, record.providerId)
            return result
        }

        /**
         * The only function that knows the details of cache key.
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationId.stripGn(locationId) + "_" + requestId
            if (providerId != null) result += "_$providerId"
            return result
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = createCacheKey(locationId, requestId, providerId)
            // Any "gn:" left in the key is removed before ".json" is appended, giving the file
            // name used by SaveTask.
            var result = if (key.startsWith("gn:")) key.replace("gn:", "") else key
            result += CACHE_FILE_EXTENSION
            return result
        }
    }
}

/*
 * Downloads weather JSON for a WeatherRequest from the server script URL that createUrl builds,
 * and tells WeatherManager when the task starts and finishes. doJsonComplete requires the response
 * to be a JSON object with a weather/updateTime value and otherwise ends the task with an error,
 * or throws when Debug is enabled. log is overridden with an empty body, so every log call here
 * does nothing.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import i18n.Localization
import logging.Logger
import p5.Debug
import o4.ResolutionSuffixes
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import c7.TimeUtils
import util.UniqueId
import yo.lib.mp.model.server.YoServer

class WeatherDownloadTask(
    val request: WeatherRequest
) : JsonDownloadTask(createUrl(request)) {

    private val logTag = "WeatherDownloadTask@" + hashCode()
    init {
        // Passes the request's manual flag on to the task.
        setManual(request.manual)
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        // The base class finishes first, and only then is WeatherManager notified.
        super.doFinish(e)
        WeatherManager.handleWeatherDownloadTaskFinish(this)
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")
        // Throws IllegalStateException if no json was parsed.
        val json = checkNotNull(json)
        if (json !is JsonObject) {
            Logger.logException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Localization.translate("Error"), "Not a json object"))
            return
        }

        val response = ResolutionSuffixes.toJsonObject(json)
        val updateTimeJson = JsonUtil.getString(JsonUtil.findObject(response, "weather/updateTime"), "value")
        val updateTime =  TimeUtils.parseTime(updateTimeJson)
        // A missing or unparseable update time logs the raw string and URL, then throws in debug
        // builds or finishes with an "Update error".
        if (TimeUtils.isUnset(updateTime)) {

            Logger.logValue("updateTimeString",updateTimeJson)
            Logger.logValue("url", url)
            val e = IllegalStateException("updateTime missing")
            if (Debug.enabled) {
                throw e
            }
            Logger.logException(e)
            errorFinish(RsError("error", Localization.translate("Update error")))
        }
    }

    override fun doStart() {
        log("doStart(), url=$url")
        // WeatherManager is notified before the download itself starts.
        WeatherManager.handleWeatherDownloadTaskStart(this)
        super.doStart()
    }

    // Logging is disabled for this task.
    override fun log(message: String) {
    }

    companion object {
        private const val ARG_CITEM = "citem"

        private const val ARG_REQUEST = "request"

        private fun createUrl(request: WeatherRequest): String {
            // The odd id is only logged; the URL is still built with it.
            if (request.locationId == "gn:") {
                Logger.logValue("locationId", request.locationId)
                Logger.logException(IllegalArgumentException("unexpected locationId"))
            }
            // For example, requestId "current", locationId "L1" and no provider, station or params
            // start the URL as "?request=current&location=L1", and the later blocks append more
            // flags.
            var url = YoServer.serverScriptUrl + "?"
            url += "$ARG_REQUEST=" + request.requestId
            url += "&location=" + request.locationId
            if (request.providerId != null) {
                url += "&provider=" + request.providerId
                // Thrown while building the URL, which happens in the constructor call, so the
                // task is never created.
                if (request.requestId == "forecast" && request.providerId == "foreca-nowcasting") {
                    throw IllegalStateException("nowcasting in forecast request")
                }
            }
            if (request.stationId != null) {
                url += "&station=" + request.stationId
            }

            // Works on a copy so the added flags leave request.params unchanged; HashMap gives no
            // fixed order for these parameters.
            val params = HashMap<String, String>()
            params.putAll(request.params)
            if (request.ignoreServerCache) {
                params["force_update"] = "true"
            }
            if (request.ignoreHttpCache) {
                // A new unique value on each call makes every such URL distinct.
                params["no_cache"] = UniqueId.next()
            }

            for (entry in params.entries) {
                url += "&" + entry.key + "=" + entry.value
            }
            val serverParams = YoServer.params
            for (key in serverParams.getKeys()) {
                val value = serverParams.getValue(key)
                // A key with a null value is appended as a bare flag with no "=".
                url += if (value != null) {
                    "&$key=$value"
                } else {
                    "&$key"
                }
            }
            var serverVersion = YoServer.version
            // In debug builds, current requests to the beta server force version 4.
            if (Debug.enabled && request.requestId == "current" && (YoServer.getServerName() == "beta")) {
                serverVersion = 4
            }
            // Version 0 leaves out the version parameter.
            if (serverVersion != 0) {
                url += "&version=$serverVersion"
            }
            if (request.background) {
                url += "&background"
            }
            val citem = request.clientItem
            if (citem != null) {
                url += "&$ARG_CITEM=$citem"
            }
            // Any version below 4, including 0, also asks for output=json&format=2.
            if (serverVersion < 4) {
                url += "&output=json&format=2"
            }
            if (request.manual) {
                url += "&manual"
            }

            // The client id postfix from YoServer is always appended last.
            url += YoServer.formatClientIdPostfix()
            return url
        }
    }
}
